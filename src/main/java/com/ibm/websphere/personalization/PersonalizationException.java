package com.ibm.websphere.personalization;

/**
 * The checked exception of the personalization runtime.  It carries an
 * optional message code, optional message arguments and an optional cause.
 */
public class PersonalizationException extends Exception {

    /** The message code, or -1 when none was given. */
    private int code = -1;

    /** The message arguments, or null. */
    private String[] args;

    public PersonalizationException(String message) {
        super(message);
    }

    public PersonalizationException(int code, String message) {
        super(message);
        this.code = code;
    }

    public PersonalizationException(String message, String[] args) {
        super(message);
        this.args = args;
    }

    public PersonalizationException(String message, String[] args, Throwable cause) {
        super(message, cause);
        this.args = args;
    }

    public PersonalizationException(int code, String message, String[] args) {
        super(message);
        this.code = code;
        this.args = args;
    }

    public PersonalizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersonalizationException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the message with its arguments appended, so that the
     * arguments are seen wherever the exception is logged.
     */
    public String getMessage() {
        String message = super.getMessage();
        if (args == null || args.length == 0) {
            return message;
        }
        StringBuffer sb = new StringBuffer(message == null ? "" : message);
        sb.append(" [");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(args[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
