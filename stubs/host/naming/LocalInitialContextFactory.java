/*
 * Stand-in for the application server's naming service: the initial context factory that
 * jndi.properties (java.naming.factory.initial) names, so that new InitialContext() gives a
 * LocalContext over the one in-memory name space of this JVM.
 */
package host.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class LocalInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment) {
		return new LocalContext(environment);
	}
}
