/*
 * Builds a fresh run directory holding two XML property files of users and a password file. It
 * then launches the workbench application once, before any test, with those files and a path that
 * is never created as its data sources. A concurrent map is passed in through a system property so
 * that checks running inside the application can record what they saw. Each test only compares the
 * pipe-separated string stored under a fixed key against an expected value, so every test depends
 * on that single launch having returned exit code 0.
 */
package com.tallarix.urm.rice.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.rice.dashboardsuite.app.Launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the plug-in once in the dashboard host stand-in's workbench, inside this JVM (needs a
 * display, e.g. xvfb-run), with two data sources and a missing one. The test fragment's
 * WorkbenchChecks drives it there and hands back what it saw through a map of strings.
 */
class WorkbenchTest {

	private static Map<String, String> results = new ConcurrentHashMap<String, String>();

	/**
	 * Takes alternating keys and values, so write(f, "a", "1", "b", "2") stores a=1 and b=2; an
	 * odd number of arguments makes entries[i + 1] throw ArrayIndexOutOfBoundsException.
	 * Files.newOutputStream with no options truncates, so an existing file is replaced rather than
	 * appended to.
	 */
	private static void write(Path file, String... entries) throws IOException {
		Properties props = new Properties();
		for (int i = 0; i < entries.length; i += 2)
			props.setProperty(entries[i], entries[i + 1]);
		try (OutputStream os = Files.newOutputStream(file)) {
			props.storeToXML(os, null);
		}
	}

	@BeforeAll
	static void runWorkbench() throws Exception {
		// A relative path resolves against the JVM's working directory, so the tests expect to run
		// from the project root.
		Path run = Paths.get("target/junit-run").toAbsolutePath();
		if (Files.exists(run)) {
			try (Stream<Path> s = Files.walk(run)) {
				// In reverse path order a child comes before its parent, because a parent's path
				// is a prefix of its child's and sorts first, so each directory is already empty
				// when it is deleted.
				for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(p);
			}
		}
		Path data = Files.createDirectories(run.resolve("data"));
		Path main = data.resolve("Main");
		// The first source holds two users, the second marked inactive, which the sign-in checks
		// rely on.
		write(main, "urm.data.users", "alice@x.com,bob@x.com",
				"urm.data.users.alice@x.com.name", "Alice", "urm.data.users.alice@x.com.password", "secret1", "urm.data.users.alice@x.com.active", "true",
				"urm.data.users.bob@x.com.name", "Bob", "urm.data.users.bob@x.com.password", "secret2", "urm.data.users.bob@x.com.active", "false");
		Path other = data.resolve("Other");
		write(other, "urm.data.users", "carol@x.com", "urm.data.users.carol@x.com.name", "Carol",
				"urm.data.users.carol@x.com.password", "secret3", "urm.data.users.carol@x.com.active", "true");
		Path password = Files.writeString(run.resolve("password.txt"), "test-storage-password");
		// Plain system properties carry the two file paths into the application, where the checks
		// can find them without other wiring.
		System.setProperty("urm.test.main", main.toString());
		System.setProperty("urm.test.other", other.toString());
		// put rather than setProperty, because setProperty accepts only strings and the checks
		// need the map object itself.
		System.getProperties().put("urm.test.results", results);
		// The test classes go on the class path so the checking code loads with the application.
		// The keyring lives inside the run directory, so each run starts with empty secure
		// storage. The third data source path is never written, which gives the unavailable-server
		// cases.
		Object rc = Launcher.run(Paths.get("target/bundles"), List.of(Paths.get("target/classes"), Paths.get("target/test-classes")), run,
				"-clearPersistedState", "-eclipse.keyring", run.resolve("secure_storage").toString(), "-eclipse.password", password.toString(),
				main.toString(), other.toString(), data.resolve("missing.xml").toString());
		// rc is an Object, so 0 is boxed to Integer and compared with equals; a non-Integer return
		// fails even when it prints as 0.
		assertEquals(0, rc, "application exit code");
	}

	@Test
	void startsInTheWorkbench() {
		// A null here means the check for this key never stored a value, for example because it
		// failed before recording.
		assertEquals("Main|true|Login|true", results.get("start"));
	}

	@Test
	void signsInThroughTheLoginDialog() {
		assertEquals("Main,missing.xml,Other", results.get("signin.servers"));
		assertEquals("Invalid username or password|true|null", results.get("signin.wrongPassword"));
		assertEquals("This account has been disabled.  Please contact your system administrator.|true|null", results.get("signin.disabled"));
		assertEquals("Your selected server was not available.  Please try again.|Main|true", results.get("signin.unavailableServer"));
		assertEquals("Your selected server was not available.  Please try again.|true", results.get("signin.noUserSource"));
		assertEquals("true|alice@x.com", results.get("signin.cancelKeepsUser"));
		assertEquals("true|true", results.get("signin.blocking"));
		assertEquals("true|true", results.get("signin.singleSource"));
		assertEquals("true|true|alice@x.com|Logout (Alice)", results.get("signin.good"));
	}

	@Test
	void defaultUserSwitchesToTheChosenServer() {
		assertEquals("Other|true|null|0:Active Source|1:Inactive", results.get("defaultUser.otherServer"));
		assertEquals("alice@x.com|true|true", results.get("command.prompt"));
	}

	@Test
	void changesThePassword() {
		assertEquals("true", results.get("password.enabled"));
		assertEquals("Error: Invalid username or password|true", results.get("password.wrongCurrent"));
		assertEquals("Error: Invalid username or password|true", results.get("password.mismatch"));
		assertEquals("Update Failed: Unable to update password for alice@x.com please try again.|true", results.get("password.tooShort"));
		assertEquals("Password Changed: Password for alice@x.com has been updated.|newpass1|true|true", results.get("password.changed"));
	}

	@Test
	void loginCommandSignsInAndOut() {
		assertEquals("true|null|true|Login", results.get("command.signOut"));
		assertEquals("Login (Service Unavailable)|false|We cannot connect to the active datasource. Please try again.", results.get("command.unavailable"));
	}

	@Test
	void trimShowsTheUserAndTogglesSignIn() {
		assertEquals("true|true|null", results.get("trim.doubleClick"));
	}

	@Test
	void sessionTimesOutWithoutActivity() {
		assertEquals("true|alice@x.com|true|Current User: Default User |alice@x.com|true", results.get("timeout"));
	}

	@Test
	void loginPreferences() {
		assertEquals("false|true|300|nothing", results.get("prefs.plain"));
		assertEquals("true", results.get("prefs.noHelper"));
		assertEquals("true|20 minutes|true", results.get("prefs.defaults"));
		assertEquals("true|auto", results.get("prefs.secure"));
		assertEquals("true|Main|false", results.get("autoLogin"));
	}

	@Test
	void savedDataSourceIsRestored() {
		assertEquals("true|Other|Other", results.get("dataSource.restore"));
	}

	@Test
	void dataSourcesInTheProductTree() {
		assertEquals("Main|0:Active Source|1:Inactive|true", results.get("tree.switch"));
		assertEquals("missing.xml is not currently available.  Please check the configuration settings and try again.|Main|2:Inactive", results.get("tree.unavailable"));
		assertEquals("true|Renamed|false|Other", results.get("tree.saveState"));
		assertEquals("true|false|2", results.get("tree.close"));
	}
}
