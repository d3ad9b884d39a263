package com.ibm.websphere.personalization.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The trace logger of the personalization runtime.  Each Logger writes to
 * the java.util.logging logger of the same name: debug lines at level FINE,
 * entry and exit lines at level FINER and errors at level SEVERE.  Tracing is
 * switched on by setting the level of that logger (or of one of its parent
 * package loggers), e.g. in a logging.properties file.
 */
public class Logger {

    private final java.util.logging.Logger log;

    /**
     * Creates a Logger over the java.util.logging logger with the given name.
     * @param name the logger name, normally a class name.
     */
    Logger(String name) {
        this.log = java.util.logging.Logger.getLogger(name);
    }

    /** @return true if debug lines are written. */
    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    /** @return true if entry and exit lines are written. */
    public boolean isEntryExitEnabled() {
        return log.isLoggable(Level.FINER);
    }

    /**
     * Writes a debug line.
     * @param method the method that writes the line.
     * @param msg the message.
     */
    public void debug(String method, String msg) {
        write(Level.FINE, log.getName(), method, msg, null);
    }

    /**
     * Writes a debug line with data: an Object[] is written element by
     * element, a Throwable is written with its stack trace, and any other
     * object is written as its string form.
     * @param method the method that writes the line.
     * @param msg the message.
     * @param data the data.
     */
    public void debug(String method, String msg, Object data) {
        write(Level.FINE, log.getName(), method, msg, data);
    }

    /**
     * Writes an entry line.
     * @param cls the class name.
     * @param method the method entered.
     */
    public void entering(String cls, String method) {
        write(Level.FINER, cls, method, "ENTRY", null);
    }

    /**
     * Writes an entry line with the arguments (an Object[] or one object).
     * @param cls the class name.
     * @param method the method entered.
     * @param args the arguments.
     */
    public void entering(String cls, String method, Object args) {
        write(Level.FINER, cls, method, "ENTRY", args == null ? "null" : args);
    }

    /**
     * Writes an exit line.
     * @param cls the class name.
     * @param method the method left.
     */
    public void exiting(String cls, String method) {
        write(Level.FINER, cls, method, "RETURN", null);
    }

    /**
     * Writes an exit line with the result.
     * @param cls the class name.
     * @param method the method left.
     * @param result the result.
     */
    public void exiting(String cls, String method, Object result) {
        write(Level.FINER, cls, method, "RETURN", result == null ? "null" : result);
    }

    /**
     * Writes an error line, always.
     * @param cls the class name.
     * @param method the method.
     * @param msg the message.
     * @param t the error, may be null.
     */
    public void error(String cls, String method, String msg, Throwable t) {
        write(Level.SEVERE, cls, method, msg, t);
    }

    private void write(Level level, String cls, String method, String msg, Object data) {
        if (!log.isLoggable(level)) {
            return;
        }
        StringBuffer sb = new StringBuffer(msg == null ? "" : msg);
        Throwable thrown = null;
        if (data instanceof Throwable) {
            thrown = (Throwable) data;
        } else if (data instanceof Object[]) {
            Object[] values = (Object[]) data;
            for (int i = 0; i < values.length; i++) {
                sb.append(i == 0 ? " " : ", ").append(values[i]);
            }
        } else if (data != null) {
            sb.append(' ').append(data);
        }
        LogRecord record = new LogRecord(level, sb.toString());
        record.setLoggerName(log.getName());
        record.setSourceClassName(cls);
        record.setSourceMethodName(method);
        record.setThrown(thrown);
        log.log(record);
    }
}
