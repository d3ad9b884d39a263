/*
 * Checks PznRuntimeLogger.handleException under two exception handling schemes, and the trace
 * records a RequestContext writes to the java.util.logging logger named after
 * PersonalizationContext at each level. Records are caught by an in-memory handler, and both tests
 * put the logger and the scheme back afterwards.
 */
package com.ibm.websphere.personalization.util.trace;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PersonalizationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Rule errors rethrown or swallowed as the exception handling setting says, and the trace lines
 * the loggers write when their level allows.
 */
public class LoggingTest {

	private static final String SCHEME = PersConfig.EXCEPTION_HANDLING_KEY;

	/**
	 * Sets the scheme, hands the error to handleException and returns whatever it threw, or null
	 * if it returned; catching Throwable means an Error is returned too.
	 */
	private static Throwable handle(String scheme, Throwable error) {
		PersConfig.setString(SCHEME, scheme);
		try {
			PznRuntimeLogger.handleException(error, "page.jsp", PersonalizationContext.getRequestContext());
			return null;
		} catch (Throwable t) {
			return t;
		} finally {
			// Reset in finally, so a failing call still leaves rethrow_exception for the tests
			// that follow.
			PersConfig.setString(SCHEME, "rethrow_exception");
		}
	}

	@Test
	public void handleExceptionRethrowsOrSwallowsAsTheSettingSays() {
		IllegalStateException error = new IllegalStateException("broken rule");
		assertSame("rethrown as itself, not wrapped", error, handle("rethrow_exception", error));
		assertNull(handle("logMessage_stdout", error));
	}

	@Test
	public void debugAndEntryExitLinesAreWrittenWhenEnabled() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger jul = Logger.getLogger(PersonalizationContext.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The handler accepts every level, so the logger's own level is the only filter under
		// test; turning off parent handlers keeps the records from also going to them.
		handler.setLevel(Level.ALL);
		jul.addHandler(handler);
		jul.setUseParentHandlers(false);
		try {
			RequestContext ctx = PersonalizationContext.getRequestContext(new PznRequestObjectImplementor());
			jul.setLevel(Level.INFO);
			ctx.isPreviewMode();
			ctx.getApplicationObject("date", null);
			assertTrue("nothing below INFO is written", records.isEmpty());

			// At FINER one call writes two records: ENTRY and RETURN with the returned value, both
			// naming the method.
			jul.setLevel(Level.FINER);
			ctx.isPreviewMode();
			assertEquals(2, records.size());
			assertEquals("isPreviewMode", records.get(0).getSourceMethodName());
			assertEquals("ENTRY", records.get(0).getMessage());
			assertEquals("RETURN false", records.get(1).getMessage());

			records.clear();
			// FINE lies above FINER, so here the entry and exit records drop out and only the
			// debug lines remain.
			jul.setLevel(Level.FINE);
			ctx.getApplicationObject("date", null);
			assertFalse(records.isEmpty());
			for (LogRecord record : records) {
				assertEquals("only debug lines at FINE", Level.FINE, record.getLevel());
			}
			assertTrue(records.get(0).getMessage().startsWith("default storeLoc none"));
		} finally {
			// A null level makes the logger take its parent's level again.
			jul.setLevel(null);
			jul.removeHandler(handler);
			jul.setUseParentHandlers(true);
		}
	}
}
