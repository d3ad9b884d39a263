package com.ibm.websphere.personalization.rules.email;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PConstants;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;

/**
 * One e-mail that an e-mail rule sends for a user: its recipients (to, cc, bcc), sender,
 * subject and the URL of its body.
 * <p>
 * {@link #send()} reads the body from the body URL and sends the message through the mail
 * session looked up in the naming service under the name the setting
 * <code>email.session.jndiName</code> gives (by default the module's mail session reference). A
 * body URL without a scheme is a path on the content server of this machine, reached on the port
 * the setting <code>email.contentServer.port</code> gives.
 */
public class EmailRequest implements Serializable {

    private static final Logger log = LogFactory.getLog(EmailRequest.class);

    /** Recipient types of {@link #addRecipient(String, int)}. */
    public static final int TO = 0;
    public static final int CC = 1;
    public static final int BCC = 2;

    private final String ruleName;
    private final String userId;
    private final String serverName;
    private final List[] recipients = new List[] {new ArrayList(), new ArrayList(), new ArrayList()};
    private String from;
    private String subject;
    private String bodyURL;

    protected EmailRequest(String ruleName, String userId, String serverName) {
        this.ruleName = ruleName;
        this.userId = userId;
        this.serverName = serverName;
    }

    /**
     * Returns a new, empty e-mail request of the given rule for the given user.
     *
     * @param ruleName the e-mail rule
     * @param userId the user the e-mail is sent for
     * @param requestContext the current request, whose server serves relative body URLs (may be
     *        null)
     */
    public static EmailRequest getEmailRequest(String ruleName, String userId, RequestContext requestContext) {
        String serverName = requestContext == null ? null : requestContext.getServerName();
        return new EmailRequest(ruleName, userId, serverName);
    }

    /**
     * Adds a recipient.
     *
     * @param address the e-mail address
     * @param type 0 to, 1 cc, 2 bcc
     * @throws AddressException when the address is not a valid e-mail address
     */
    public void addRecipient(String address, int type) throws AddressException {
        if (type < TO || type > BCC)
            throw new IllegalArgumentException("Unknown recipient type " + type);
        if (address == null)
            throw new AddressException("No recipient address");
        recipients[type].add(new InternetAddress(address, true));
    }

    /**
     * Sets the sender.
     *
     * @throws PersonalizationException when the address is not a valid e-mail address
     */
    public void setFrom(String from) throws PersonalizationException {
        try {
            new InternetAddress(from, true);
        } catch (Exception e) {
            throw new PersonalizationException("Invalid from e-mail address: " + from, e);
        }
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Sets the URL the body of the message is read from when it is sent.
     */
    public void setBodyURL(String bodyURL) {
        this.bodyURL = bodyURL;
    }

    /**
     * Sends the message through the configured mail session.
     *
     * @throws PersonalizationException when there is no recipient, the session cannot be found,
     *         the body cannot be read or the message cannot be sent
     */
    public void send() throws PersonalizationException {
        if (log.isEntryExitEnabled())
            log.entering(EmailRequest.class.getName(), "send", new Object[] {ruleName, userId});
        if (recipients[TO].isEmpty() && recipients[CC].isEmpty() && recipients[BCC].isEmpty())
            throw new PersonalizationException("E-mail rule " + ruleName + " has no recipient");

        String jndiName = PersConfig.getString(PersConfig.EMAIL_SESSION_JNDI_NAME, PConstants.pznMailSessionResourceRef);
        Session session;
        try {
            session = (Session) new InitialContext().lookup(jndiName);
        } catch (Exception e) {
            throw new PersonalizationException("Unable to find the mail session " + jndiName, e);
        }

        try {
            MimeMessage message = new MimeMessage(session);
            if (from != null)
                message.setFrom(new InternetAddress(from));
            Message.RecipientType[] types = {Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC};
            for (int i = 0; i < types.length; i++) {
                if (!recipients[i].isEmpty())
                    message.setRecipients(types[i],
                        (InternetAddress[]) recipients[i].toArray(new InternetAddress[recipients[i].size()]));
            }
            message.setSubject(subject == null ? "" : subject, "UTF-8");
            message.setSentDate(new Date());
            if (bodyURL != null && bodyURL.trim().length() > 0) {
                URLConnection connection = resolveBodyURL(bodyURL).openConnection();
                String contentType = connection.getContentType();
                if (contentType == null || contentType.startsWith("content/unknown"))
                    contentType = "text/plain; charset=UTF-8";
                else if (contentType.indexOf("charset") < 0)
                    contentType += "; charset=UTF-8";
                InputStream in = connection.getInputStream();
                try {
                    message.setContent(new String(readAll(in), charsetOf(contentType)), contentType);
                } finally {
                    in.close();
                }
            } else {
                message.setText("", "UTF-8");
            }
            Transport.send(message);
        } catch (Exception e) {
            throw new PersonalizationException("Unable to send the e-mail of rule " + ruleName + " for user " + userId, e);
        }
        if (log.isEntryExitEnabled())
            log.exiting(EmailRequest.class.getName(), "send");
    }

    /**
     * An absolute URL is used as it is; a path goes to the content server of this machine.
     */
    private URL resolveBodyURL(String url) throws java.net.MalformedURLException {
        if (url.indexOf(':') > 0 && !url.startsWith("/"))
            return new URL(url);
        String host = serverName != null && serverName.length() > 0 ? serverName : PConstants.LOCALHOST;
        String port = PersConfig.getString(PersConfig.EMAIL_CONTENT_SERVER_PORT, "80");
        return new URL("http://" + host + ":" + port + (url.startsWith("/") ? "" : "/") + url);
    }

    private static String charsetOf(String contentType) {
        int i = contentType.toLowerCase().indexOf("charset=");
        if (i < 0)
            return "UTF-8";
        String charset = contentType.substring(i + 8).trim();
        int end = charset.indexOf(';');
        if (end >= 0)
            charset = charset.substring(0, end);
        return charset.replace("\"", "").trim();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
