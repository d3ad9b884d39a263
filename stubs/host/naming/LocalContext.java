/*
 * Stand-in for the application server's naming context: one flat in-memory name space
 * shared by every context of the JVM. Besides what is bound in it, it serves by name what
 * the server would provide:
 *  - every name under "services/cache/" (the default cache "services/cache/distributedmap"
 *    and any rulesEngine.cache.jndiName setting there): one host.cache.LocalDistributedMap
 *    per name, created on the first lookup and kept;
 *  - every name under "mail/" or "java:comp/env/mail/" (the personalization mail session
 *    reference and the email.session.jndiName setting): a javax.mail.Session made on each
 *    lookup from the settings mail.smtp.host and mail.smtp.port, overridden by any mail.*
 *    system property.
 * Anything else (for example a data source or "java:comp/UserTransaction") is found only once
 * something has bound it; otherwise the lookup throws NameNotFoundException.
 */
package host.naming;

import com.ibm.websphere.personalization.PersConfig;

import host.cache.LocalDistributedMap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Session;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class LocalContext implements Context {

	/** Prefix of the names served as cache instances. */
	public static final String CACHE_PREFIX = "services/cache/";

	/** The name space shared by all contexts. */
	private static final Map BINDINGS = new ConcurrentHashMap();

	private final Hashtable environment;

	public LocalContext(Hashtable environment) {
		this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
	}

	@SuppressWarnings("unchecked")
	public Object lookup(String name) throws NamingException {
		Object bound = BINDINGS.get(name);
		if (bound != null) {
			return bound;
		}
		if (name.startsWith(CACHE_PREFIX)) {
			synchronized (BINDINGS) {
				bound = BINDINGS.get(name);
				if (bound == null) {
					bound = new LocalDistributedMap();
					BINDINGS.put(name, bound);
				}
			}
			return bound;
		}
		if (name.startsWith("mail/") || name.startsWith("java:comp/env/mail/")) {
			return Session.getInstance(mailProperties());
		}
		throw new NameNotFoundException(name);
	}

	/** The mail settings, with the mail.* system properties over them. */
	@SuppressWarnings("unchecked")
	private static Properties mailProperties() {
		Properties props = new Properties();
		String[] keys = { "mail.smtp.host", "mail.smtp.port" };
		for (int i = 0; i < keys.length; i++) {
			String value = PersConfig.getString(keys[i], null);
			if (value != null) {
				props.put(keys[i], value);
			}
		}
		for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("mail.")) {
				props.put(key, System.getProperty(key));
			}
		}
		return props;
	}

	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	@SuppressWarnings("unchecked")
	public void bind(String name, Object obj) throws NamingException {
		synchronized (BINDINGS) {
			if (BINDINGS.containsKey(name)) {
				throw new NameAlreadyBoundException(name);
			}
			BINDINGS.put(name, obj);
		}
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	@SuppressWarnings("unchecked")
	public void rebind(String name, Object obj) {
		BINDINGS.put(name, obj);
	}

	public void rebind(Name name, Object obj) {
		rebind(name.toString(), obj);
	}

	public void unbind(String name) {
		BINDINGS.remove(name);
	}

	public void unbind(Name name) {
		unbind(name.toString());
	}

	public void rename(String oldName, String newName) throws NamingException {
		Object obj = lookup(oldName);
		bind(newName, obj);
		unbind(oldName);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	public NameParser getNameParser(String name) {
		return new NameParser() {
			public Name parse(String n) throws NamingException {
				return new CompositeName(n);
			}
		};
	}

	public NameParser getNameParser(Name name) {
		return getNameParser(name.toString());
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	public String composeName(String name, String prefix) {
		return prefix.length() == 0 ? name : prefix + "/" + name;
	}

	@SuppressWarnings("unchecked")
	public Object addToEnvironment(String propName, Object propVal) {
		return environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) {
		return environment.remove(propName);
	}

	public Hashtable<?, ?> getEnvironment() {
		return (Hashtable) environment.clone();
	}

	public void close() {
	}

	public String getNameInNamespace() {
		return "";
	}
}
