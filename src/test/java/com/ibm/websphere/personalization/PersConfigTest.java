/*
 * Checks that settings read their value from the bundle, return null or the given default for
 * unknown keys, and honour values set at run time, and that the class-path entity resolver opens a
 * DTD named by its system id.
 */
package com.ibm.websphere.personalization;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.xml.ClassLoaderEntityResolver;

import java.util.Scanner;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Settings read from the shipped bundle and overridden at run time, and XML entities resolved
 * from the class path.
 */
public class PersConfigTest {

	@Test
	public void settingsComeFromTheBundleAndCanBeOverridden() {
		assertEquals("wm/Default", PersConfig.getString("scheduler.workManager"));
		assertNull(PersConfig.getString("no.such.key"));
		assertEquals("fallback", PersConfig.getString("no.such.key", "fallback"));

		PersConfig.setString("scheduler.workManager", "wm/Other");
		try {
			assertEquals("wm/Other", PersConfig.getString("scheduler.workManager", "unused"));
			// Setting a key to null does not fall back to the default: the read returns null.
			PersConfig.setString("scheduler.workManager", null);
			assertNull("a key set to null reads null, not the default",
				PersConfig.getString("scheduler.workManager", "unused"));
		} finally {
			// Restored in finally because the settings are shared static state that later tests
			// read.
			PersConfig.setString("scheduler.workManager", "wm/Default");
		}
	}

	@Test
	public void entityIsResolvedFromTheClassPath() throws Exception {
		// The public id is null. The system id is looked up as a class-path resource name.
		InputSource dtd = new ClassLoaderEntityResolver().resolveEntity(null, "xml/greeting.dtd");
		// The "\\A" delimiter makes the Scanner return the whole stream as one token.
		String text = new Scanner(dtd.getByteStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(text.contains("hello from the class path"));
		assertNull("a name not on the class path is left to the parser",
			new ClassLoaderEntityResolver().resolveEntity(null, "xml/missing.dtd"));
	}
}
