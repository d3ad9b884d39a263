/*
 * Shared string constants: attribute keys under the "pzn" prefix, the name used for the anonymous
 * user, a mail session resource reference, and loopback host strings for IPv4 and IPv6.
 */
package com.ibm.websphere.personalization.context;

public interface PConstants {
	public final static String  COPYRIGHT =
		 "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM Corp. 2001, 2004 - All Rights reserved. " +
		 "US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
		 "GSA ADP Schedule Contract with IBM Corp.";

	public final static String user = "pzn.user";
	public final static String PZNUSER = "pzn.pznuser";
	public final static String emailRecipient = "pzn.emailRecipient";
	public final static String ANONYMOUS_USER = "anonymous";
	public final static String userName = "pzn.userName";
	public final static String reqDate = "pzn.requestDate";
	public final static String session = "pzn.ss";
	public final static String prefix = "pzn";
	public final static String browser = "pzn.browser";
    /**
     * A java:comp/env name, resolved in the calling component's own JNDI environment.
     */
    public final static String pznMailSessionResourceRef = "java:comp/env/mail/pzn/MailSession";
    public final static String LOCALHOST = "127.0.0.1";
    /**
     * IPv6 loopback written in brackets, the form used when it appears as a host.
     */
    public final static String LOCALHOST_V6 = "[::1]";
	public final static String PREVIEW_ARTIFACTS_MAP = "pzn.previewArtifacts";
}
