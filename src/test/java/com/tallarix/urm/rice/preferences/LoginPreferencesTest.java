/*
 * Saves login preferences to a JFace preference store file in a temporary folder and reads them
 * back through a fresh store, once for each remember choice, checking what each choice keeps and
 * what it drops.
 */
package com.tallarix.urm.rice.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.impl.service.AbstractLoginPreferences.TimeoutValue;

import java.nio.file.Path;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plain login preferences saved to and read back from a JFace preference store file.
 */
class LoginPreferencesTest {

	@TempDir
	Path dir;

	/**
	 * Loads the file that save wrote into a new store, so only what actually reached the file is
	 * seen.
	 */
	private LoginPreferences reread() throws Exception {
		PreferenceStore store = new PreferenceStore(dir.resolve("login.prefs").toString());
		store.load();
		return new LoginPreferences(store);
	}

	@Test
	void eachRememberChoiceAndTheTimeoutAreSavedAndReadBack() throws Exception {
		PreferenceStore store = new PreferenceStore(dir.resolve("login.prefs").toString());
		LoginPreferences prefs = new LoginPreferences(store);
		// A store with no file behind it gives the default timeout and the remember-user-ID
		// choice.
		assertEquals(TimeoutValue.DEFAULT_TIMEOUT, prefs.getTimeout());
		assertTrue(prefs.isRememberUserID());

		prefs.setRememberType("auto");
		prefs.setUserID("alice@x.com");
		prefs.setPassword("secret1");
		prefs.setDataSource("/data/users.xml");
		prefs.setTimeoutValue(TimeoutValue.getClosestTimeout(300));
		prefs.save();
		LoginPreferences read = reread();
		assertTrue(read.isAutoLogin());
		assertEquals("alice@x.com", read.getUserID());
		// the plain file keeps no password
		assertEquals("", read.getPassword());
		assertEquals("/data/users.xml", read.getDataSource());
		// The timeout closest to 300 reads back as 300000 milliseconds.
		assertEquals(300000, read.getTimeoutMillis());

		prefs.setRememberType("remember");
		prefs.setTimeoutValue(TimeoutValue.TIMEOUT_OPTIONS[0]);
		prefs.save();
		read = reread();
		assertTrue(read.isRememberUserID());
		assertEquals("alice@x.com", read.getUserID());
		assertEquals("", read.getPassword());

		prefs.setRememberType("nothing");
		prefs.save();
		read = reread();
		assertTrue(read.isRememberNothing());
		// Remember nothing clears the saved user ID and data source, both reading back as empty.
		assertEquals("", read.getUserID());
		assertEquals("", read.getDataSource());
	}
}
