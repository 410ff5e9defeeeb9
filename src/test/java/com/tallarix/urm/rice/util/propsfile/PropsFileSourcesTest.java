/*
 * Each test writes a fresh XML properties file with two users, one role and one permission entry,
 * then reaches the user and permission sources through the provider that connection settings for
 * that file produce. Changes are checked in memory and, after reload closes the provider and asks
 * for a new one, again as read back from the file. While a provider for a file is open the factory
 * hands back the same instance, so tests that need a second read close it first.
 */
package com.tallarix.urm.rice.util.propsfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Role;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;
import com.tallarix.urm.rice.util.EclipseProgressToURMProgress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users, roles and permissions in a props file, reached through the data-source provider as the
 * program gets it from connection settings.
 */
class PropsFileSourcesTest {

	/**
	 * JUnit gives each test its own empty directory, so no test sees another's file.
	 */
	@TempDir
	Path dir;

	private Path file;

	/**
	 * Lists hold comma-separated IDs, and each entity's fields sit under the list key plus the ID
	 * plus the field name. The second user has no active key, and the permission allow list holds
	 * an ID that begins like the second user's ID but is a different one.
	 */
	@BeforeEach
	void writeFile() throws Exception {
		Properties p = new Properties();
		p.setProperty("urm.data.users", "alice@x.com,bob@x.com");
		p.setProperty("urm.data.users.alice@x.com.name", "Alice");
		p.setProperty("urm.data.users.alice@x.com.password", "secret1");
		p.setProperty("urm.data.users.alice@x.com.active", "true");
		p.setProperty("urm.data.users.bob@x.com.name", "Bob");
		p.setProperty("urm.data.users.bob@x.com.password", "secret2");
		p.setProperty("urm.data.roles", "viewers");
		p.setProperty("urm.data.roles.viewers.name", "Viewers");
		p.setProperty("urm.data.roles.viewers.users", "alice@x.com");
		p.setProperty("urm.data.permissions.cam1.props.view.allow", "bobby@x.com,alice@x.com");
		file = dir.resolve("users.xml");
		try (OutputStream os = Files.newOutputStream(file)) {
			p.storeToXML(os, null);
		}
	}

	/**
	 * Returns the cached open provider for this file when there is one, as
	 * providerIsOnePerFileAndUnavailableWithoutIt asserts.
	 */
	private CSDataSourceProvider provider() throws Exception {
		return CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings("Main", file.toString()));
	}

	/** Closes the provider and reads the file again through a new one. */
	private CSDataSourceProvider reload(CSDataSourceProvider provider) throws Exception {
		// Closing first is what forces the next call to build a new provider that reads the file;
		// without it the cached instance comes back and only in-memory state would be checked.
		provider.close();
		return provider();
	}

	@Test
	void providerIsOnePerFileAndUnavailableWithoutIt() throws Exception {
		CSDataSourceProvider provider = provider();
		assertSame(provider, provider());
		assertTrue(provider.isAvailable());
		assertEquals("Main", provider.getDisplayName());
		// With a null name the display name falls back to the file name.
		CSDataSourceProvider missing = CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(null, dir.resolve("none.xml").toString()));
		assertFalse(missing.isAvailable());
		assertEquals("none.xml", missing.getDisplayName());
		provider.close();
		assertTrue(provider.isClosed());
		assertFalse(provider.isAvailable());
		// A closed provider is dropped from the open list, which is why reload gets a fresh one.
		assertFalse(List.of(CSDataSourceProvider.getOpenProviders()).contains(provider));
		// An empty path is rejected with NamingException rather than yielding an unavailable
		// provider.
		assertThrows(javax.naming.NamingException.class, () -> CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings("x", "")));
	}

	@Test
	void loginWithGoodAndWrongPassword() throws Exception {
		PropsFileUserSource users = (PropsFileUserSource) provider().getUserSource();
		IUser alice = users.getLoginResponse("alice@x.com", "secret1").getUser();
		assertEquals("Alice", alice.getDisplayName());
		assertTrue(alice.isActive());
		// Role membership comes from the role's users list; the user entry has no roles key.
		assertEquals("viewers", alice.getRoles()[0].getHolderID());
		assertNull(users.getLoginResponse("alice@x.com", "wrong").getUser());
		// A missing active key reads as inactive, and login still returns the user, so callers
		// must check isActive themselves.
		assertFalse(users.getLoginResponse("bob@x.com", "secret2").getUser().isActive());
		assertTrue(((User) alice).getPermissions().getPermission("cam1", "view").isAllowed());
	}

	@Test
	void saveAndRemoveUserAndRole() throws Exception {
		CSDataSourceProvider provider = provider();
		PropsFileUserSource users = (PropsFileUserSource) provider.getUserSource();
		User carol = new User("carol@x.com", "Carol", null, null, true, false);
		assertTrue(users.saveUser(carol, "pass4", null));
		Role editors = new Role("editors", "Editors", new IUser[] { carol }, null, true, false);
		assertTrue(users.saveRole(editors, null));

		// After the reload, the user's password, role and the role's name must all have been
		// written to the file.
		users = (PropsFileUserSource) reload(provider).getUserSource();
		IUser read = users.getUser("carol@x.com", "pass4", null);
		assertEquals("Carol", read.getDisplayName());
		assertEquals("editors", read.getRoles()[0].getHolderID());
		IRole role = users.getRole("editors", null);
		assertEquals("Editors", role.getDisplayName());

		// Removal takes effect in memory at once, before any reload.
		assertTrue(users.removeUser("carol@x.com", null));
		assertTrue(users.removeRole("editors", null));
		assertNull(users.getUser("carol@x.com", null));
		assertNull(users.getLoginResponse("carol@x.com", "pass4").getUser());
		// provider() returns the still-open instance here, and reload then closes it, so this read
		// also comes from the file.
		users = (PropsFileUserSource) reload(provider()).getUserSource();
		assertNull(users.getUser("carol@x.com", null));
		assertNull(users.getRole("editors", null));
		// Only the two users from writeFile remain.
		assertEquals(2, users.getUsers(null).length);
	}

	@Test
	void listsMatchWholeIDs() throws Exception {
		CSDataSourceProvider provider = provider();
		PropsFileUserSource users = (PropsFileUserSource) provider.getUserSource();
		// "ice@x.com" is a part of "alice@x.com", "view" a part of "viewers"
		assertTrue(users.saveUser(new User("ice@x.com", "Ice", null, null, true, false), "pass4", null));
		assertTrue(users.saveRole(new Role("view", "View", null, null, true, false), null));
		// The mixed-case ID is found again by isHolderIDInUse with the same case.
		assertTrue(users.saveUser(new User("Dave@x.com", "Dave", null, null, true, false), "pass4", null));
		assertTrue(users.isHolderIDInUse("Dave@x.com", null));
		// Saving an already existing user with a null password is refused with false rather than
		// an exception.
		assertFalse(users.saveUser(users.getUser("alice@x.com", null), null, null));
		// The new role's ID is a prefix of the existing role's ID, yet it lists no users, so list
		// entries match whole IDs only.
		assertEquals(0, users.getRole("view", null).getUsers().length);
		assertNotNull(users.getUser("ice@x.com", "pass4", null));
		assertTrue(users.removeUser("ice@x.com", null));
		users = (PropsFileUserSource) reload(provider).getUserSource();
		// Removing the user whose ID is a suffix of the first user's ID left the first user intact
		// in the file.
		assertNotNull(users.getUser("alice@x.com", "secret1", null));
		assertNull(users.getUser("ice@x.com", null));
	}

	@Test
	void updatePassword() throws Exception {
		PropsFileUserSource users = (PropsFileUserSource) provider().getUserSource();
		IUser alice = users.getUser("alice@x.com", null);
		// A three-character new password returns false here, whereas saveUser throws
		// UpdateException for the same length.
		assertFalse(users.updateUserPassword(alice, "secret1", "abc", null));
		assertTrue(users.updateUserPassword(alice, "secret1", "newpass", null));
		users = (PropsFileUserSource) reload(provider()).getUserSource();
		assertNotNull(users.getLoginResponse("alice@x.com", "newpass").getUser());
		assertNull(users.getLoginResponse("alice@x.com", "secret1").getUser());
	}

	@Test
	void saveUserRules() throws Exception {
		PropsFileUserSource users = (PropsFileUserSource) provider().getUserSource();
		// An ID with no at-sign is rejected with an exception, not a false return.
		assertThrows(UpdateException.class, () -> users.saveUser(new User("carol", "Carol", null, null, true, false), "pass4", null));
		assertThrows(UpdateException.class, () -> users.saveUser(new User("carol@x.com", "Carol", null, null, true, false), "abc", null));
		// A null user gives false instead of throwing.
		assertFalse(users.saveUser(null, "pass4", null));
	}

	@Test
	void setRemoveAndCommitPermissions() throws Exception {
		CSDataSourceProvider provider = provider();
		PropsFilePermissionSource perms = (PropsFilePermissionSource) provider.getPermissionSource();
		SourceBackedPermObj cam2 = new SourceBackedPermObj("cam2", "Camera 2", "camera", perms, true);
		// The values 3 and 2 are traced by the assertions after reload: the user given 3 reads as
		// allowed, and the user given 2 reads as explicit but not allowed.
		assertTrue(perms.updatePermission("alice@x.com", new CompletePermissionProperty("alice@x.com", cam2, "view", "View", 3), null));
		assertTrue(perms.updatePermission("bob@x.com", new CompletePermissionProperty("bob@x.com", cam2, "view", "View", 2), null));
		assertTrue(perms.updatePermission("viewers", new CompletePermissionProperty("viewers", cam2, "edit", "Edit", 3), null));
		// The role's entry is removed before commit, so it never reaches the file and reads back
		// as null.
		assertTrue(perms.removePermissions("viewers", "cam2", "edit", null));
		// Updates stay in memory until commit writes them; the reload below reads only what was
		// committed.
		perms.commit(null);

		perms = (PropsFilePermissionSource) reload(provider).getPermissionSource();
		assertTrue(perms.getPermission("alice@x.com", "cam2", "view", null).isAllowed());
		assertTrue(perms.getPermission("bob@x.com", "cam2", "view", null).isExplicit());
		assertFalse(perms.getPermission("bob@x.com", "cam2", "view", null).isAllowed());
		assertNull(perms.getPermission("viewers", "cam2", "edit", null));
		// Only the holder whose value reads as allowed is listed, not the explicitly denied one.
		assertArrayEquals(new String[] { "alice@x.com" }, perms.getAllowedUsers("cam2", "view", null));
		// Two holders, the two users; the role's removed entry does not count.
		assertEquals(2, perms.getPermissionHolders("cam2", null).size());
		assertEquals("View", perms.getTemplatePropertiesFor(cam2, null).iterator().next().getPropertyDisplayName());
		assertEquals("view", perms.getPermissions("alice@x.com", "cam2", null)[0].getPropertyID());
		// a failed save is reported
		Files.delete(file);
		Files.createDirectory(file);
		// A separate variable is needed because perms is reassigned above, and the lambda may only
		// capture an effectively final local.
		PropsFilePermissionSource unsaved = perms;
		assertThrows(IOException.class, () -> unsaved.commit(null));
	}

	@Test
	void permissionRules() throws Exception {
		PropsFilePermissionSource perms = (PropsFilePermissionSource) provider().getPermissionSource();
		// an exact list entry, not a substring: "bob@x.com" is not "bobby@x.com"
		assertNull(perms.getPermission("bob@x.com", "cam1", "view", null));
		assertNull(perms.getPermissions("bob@x.com", null));
		// no change: already allowed
		SourceBackedPermObj cam1 = new SourceBackedPermObj("cam1", "cam1", "camera", perms, true);
		// Returns false when the stored value already matches, so a true return means something
		// actually changed.
		assertFalse(perms.updatePermission("alice@x.com", new CompletePermissionProperty("alice@x.com", cam1, "view", "View", 3), null));
		// The file has no allowByDefault key, which reads as false.
		assertFalse(perms.isAllowByDefault());
		// only the object's own keys, and those of nested objects when recursive
		for (String object : new String[] { "cam10", "cam1,lens" })
			perms.updatePermission("alice@x.com", new CompletePermissionProperty("alice@x.com", new SourceBackedPermObj(object, object, "camera", perms, true), "view", "View", 3), null);
		// Without recursion only the object's own keys go, and both other objects keep theirs.
		assertTrue(perms.removeAllPermissions("cam1", false, null));
		assertNull(perms.getPermission("alice@x.com", "cam1", "view", null));
		assertNotNull(perms.getPermission("alice@x.com", "cam10", "view", null));
		assertTrue(perms.removeAllPermissions("cam1", true, null));
		assertNull(perms.getPermission("alice@x.com", "cam1,lens", "view", null));
		assertNotNull(perms.getPermission("alice@x.com", "cam10", "view", null));
		// stray commas are cleaned
		Properties p = new Properties();
		// Leading, doubled and trailing commas are dropped when the list is read back.
		p.setProperty("urm.data.permissions.cam3.props.view.allow", ",amy@x.com,,bob@x.com,");
		p.setProperty("urm.allowByDefault", "true");
		try (OutputStream os = Files.newOutputStream(file)) {
			p.storeToXML(os, null);
		}
		// The rewrite replaced the whole file, users included, and only a new provider sees it.
		perms = (PropsFilePermissionSource) reload(provider()).getPermissionSource();
		assertArrayEquals(new String[] { "amy@x.com", "bob@x.com" }, perms.getAllowedUsers("cam3", "view", null));
		assertTrue(perms.isAllowByDefault());
	}

	@Test
	void acknowledgedObjectTree() throws Exception {
		CSDataSourceProvider provider = provider();
		PropsFilePermissionSource perms = (PropsFilePermissionSource) provider.getPermissionSource();
		// A comma-separated ID makes "studio" a parent that is created implicitly, with its ID as
		// display name.
		assertTrue(perms.acknowledgeObject(new SourceBackedPermObj("studio,cam9", "Camera 9", "camera", perms, true), null));
		perms.commit(null);
		perms = (PropsFilePermissionSource) reload(provider).getPermissionSource();
		assertTrue(perms.isAcknowledged("studio,cam9", null));
		IPermissionObject studio = null;
		for (IPermissionObject root : perms.getAllAcknowledgedObjects(null)) {
			if (root.getObjectIdentifier().equals("studio"))
				studio = root;
		}
		assertEquals("studio", studio.getDisplayName());
		IPermissionObject cam9 = studio.getChildObjects()[0];
		assertEquals("Camera 9", cam9.getDisplayName());
		assertEquals("camera", cam9.getObjectType());
		// Acknowledging gives the child no properties of its own.
		assertFalse(cam9.hasProperties());
		// the props key of "cam1" makes it a root with properties
		assertTrue(List.of(perms.getPermissionRoots(null)).stream().anyMatch(o -> o.getObjectIdentifier().equals("cam1") && o.hasProperties()));
	}

	@Test
	void progressIsForwardedToTheEclipseMonitor() throws Exception {
		List<String> calls = new ArrayList<String>();
		// Overrides record each forwarded call in order, so the assertion also checks that nothing
		// else reached the Eclipse monitor.
		NullProgressMonitor eclipse = new NullProgressMonitor() {
			public void beginTask(String name, int total) {
				calls.add("begin " + name + " " + total);
			}
			public void worked(int work) {
				calls.add("worked " + work);
			}
			public void done() {
				calls.add("done");
			}
		};
		IURMProgressMonitor monitor = new EclipseProgressToURMProgress(eclipse);
		((PropsFileUserSource) provider().getUserSource()).reload(null, monitor);
		// Reload forwards one beginTask named Reload with a total of 100 and a done, with no
		// worked calls in between.
		assertEquals(List.of("begin Reload 100", "done"), calls);
		// Cancelling through the wrapper sets the cancelled flag on the wrapped Eclipse monitor.
		monitor.setCanceled();
		assertTrue(eclipse.isCanceled());
		// With no wrapped monitor, the wrapper reports not cancelled instead of throwing.
		assertFalse(new EclipseProgressToURMProgress(null).isCanceled());
	}
}
