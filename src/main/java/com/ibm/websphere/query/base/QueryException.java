package com.ibm.websphere.query.base;

/**
 * Thrown when a query cannot be built or run: a part the target language cannot express, a
 * missing or malformed part, or a failure of the store, which is then kept as the cause.
 */
public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
