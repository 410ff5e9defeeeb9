/*
 * Keeps users and roles in a properties-style data source, where the keys urm.data.users and
 * urm.data.roles hold comma-separated IDs and per-ID keys such as "urm.data.users.<id>.name" hold
 * each entry's fields. reload clears every cache and then builds users before roles, because
 * getRoles links each role to users already held in userMap. Lookups and login checks read only
 * these in-memory maps. The save and remove methods edit properties, call save on the data source
 * and then reload. Permissions are copied from the permission source when each user or role object
 * is built.
 */
package com.tallarix.urm.rice.util.propsfile;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.userprofile.impl.Role;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.core.util.DefaultLoginResponse;
import com.tallarix.urm.core.util.ILoginResponse;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.NullURMProgressMonitor;
import com.tallarix.urm.core.util.SubtaskURMProgressMonitor;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PropsFileUserSource implements IUserSource {

	public static final String PROP_USER_LIST = "urm.data.users";
	public static final String PROP_ROLE_LIST = "urm.data.roles";
	
	/**
	 * Simple implementation of IPermissions that will obtain an implementors permissions from the permSource.  This class scaffolds users and roles obtained from a data source.
	 */
	public class ScaffoldPermissions extends Permissions {
		
		/**
		 * @param holderID The ID of the user or role whose perms are requested from the permSource.
		 */
		public ScaffoldPermissions(String holderID) {
			// Permissions are read once, when the holder is built during getUsers or getRoles, so
			// changes in permSource show only after the next reload. Null arrays and null entries
			// are skipped, and each permission is cached under its object ID.
			PermissionProperty[] perms = permSource.getPermissions(holderID, null);
			if (perms != null) {
				for (PermissionProperty perm : perms) {
					if (perm != null) {
						addToCache(perm.getObjectID(), perm);
					}
				}
			}
		}
		
	}

	/**
	 * Both flags make getUsers and getRoles return their cached arrays until reload sets the flags
	 * back to false.
	 */
	private boolean usersInitialized = false;

	private boolean rolesInitialized = false;
	/**
	 * Passwords are kept apart from the User objects and are compared only by the three-argument
	 * getUser.
	 */
	private Map<String,String> userNamesToPassword = new HashMap<String, String>();
	private Map<String, User> userMap = new HashMap<String, User>();
	private Map<String, Role> roleMap = new HashMap<String, Role>();
	private User[] userArray;
	private Role[] roleArray;
	
	private PropsFileDataSource dataSource;
	private IPermissionSource permSource;

	/**
	 * Loads everything at once, so both sources must be ready to answer before this constructor
	 * runs.
	 */
	public PropsFileUserSource(IPermissionSource permSource, PropsFileDataSource dataSource) {
		this.dataSource = dataSource;
		this.permSource = permSource;
		reload();
	}

	protected void reload() {
		reload(null, null);
	}
	
	public void reload(String[] usersToReload, IURMProgressMonitor monitor) {
		IURMProgressMonitor progress = monitor;
		if (progress == null) {
			progress = new NullURMProgressMonitor();
		}
		try {
			// The 100 units are split 50 for users and 50 for roles, and the maps are cleared
			// first so that the getters rebuild from the data source rather than return stale
			// arrays.
			progress.beginTask("Reload", 100);
			usersInitialized = false;
			rolesInitialized = false;
			userMap.clear();
			roleMap.clear();
			userNamesToPassword.clear();
			getUsers(new SubtaskURMProgressMonitor(progress, 50));
			getRoles(new SubtaskURMProgressMonitor(progress, 50));
		} finally {
			progress.done();
		}
	}

	public IUser getUser(String userID, String password, IURMProgressMonitor monitor) {
		// A null password never matches, and a user whose stored password is null cannot be found
		// through this method.
		if (password != null && password.equals(userNamesToPassword.get(userID))) {
			return userMap.get(userID);
		}
		return null;
	}

	public IRole getRole(String roleID, IURMProgressMonitor monitor) {
		return roleMap.get(roleID);
	}

	public IUser getUser(String username, IURMProgressMonitor monitor) {
		return userMap.get(username);
	}

	public IPermissionHolder getPermissionHolder(String holderID, IURMProgressMonitor monitor) {
		if (holderID == null) {
			return null;
		}
		// Any ID containing '@' is looked up as a user and any other as a role, matching the '@'
		// that saveUser requires in user IDs.
		if (holderID.indexOf('@') >= 0) {
			return userMap.get(holderID);
		}
		return roleMap.get(holderID);
	}

	protected String removeValueFromList(String value, String list) {
		// Padding both strings with commas makes the match whole-entry only. For example, removing
		// "b" from "a,b,c" gives ",a,b,c,", then ",a,c,", then "a,c". Removing the sole entry "a"
		// from "a" leaves the empty string, while a null list or an absent value returns the list
		// unchanged.
		if ((list != null) && (("," + list + ",").contains("," + value + ","))) {
			list = ("," + list + ",").replace("," + value + ",", ",").replace(",,", ",");
			if (list.startsWith(",")) {
				list = list.substring(1);
			}
			if (list.endsWith(",")) {
				return list.substring(0, list.length() - 1);
			}
			return list;
		}
		return list;
	}

	protected String addValueToList(String value, String list) {
		if ((list != null) && (("," + list + ",").contains("," + value + ","))) {
			return list;
		}
		// New values are prepended. Adding "x" to "a,b" gives "x,a,b", and adding it to "" gives
		// "x,", whose trailing comma is then stripped.
		list = list == null ? value : value + "," + list;
		if (list.endsWith(",")) {
			return list.substring(0, list.length() - 1);
		}
		return list;
	}

	public boolean isHolderIDInUse(String holderID, IURMProgressMonitor monitor) {
		if (holderID == null)
			return false;
		// The match ignores case across both maps, although getUser, getRole and
		// getPermissionHolder match IDs exactly.
		holderID = holderID.toLowerCase();
		for (String inUse : userMap.keySet())
			if (inUse.toLowerCase().equals(holderID))
				return true;
		for (String inUse : roleMap.keySet())
			if (inUse.toLowerCase().equals(holderID))
				return true;
		return false;
	}

	@Override
	public User[] getUsers(IURMProgressMonitor monitor) {
		if (usersInitialized) {
			return userArray;
		}
		usersInitialized = true;
		Collection<User> returnUsers = new LinkedList<User>();
		String userListCombined = dataSource.getProperty(PROP_USER_LIST);
		if ((userListCombined != null) && (userListCombined.trim().length() > 0)) {
			// The quoted pattern splits on a literal comma. Only the exact string "true" sets
			// active or configurable, so a missing or differently cased value gives false.
			String[] individualUsers = userListCombined.split("\\Q,\\E");
			for (String userID : individualUsers) {
				String displayName = dataSource.getProperty(PROP_USER_LIST + "." + userID + ".name");
				String password = dataSource.getProperty(PROP_USER_LIST + "." + userID + ".password");
				boolean active = Boolean.toString(true).equals(dataSource.getProperty(PROP_USER_LIST + "." + userID + ".active"));
				boolean configurable = Boolean.toString(true).equals(dataSource.getProperty(PROP_USER_LIST + "." + userID + ".configurable"));
				userNamesToPassword.put(userID, password);
				User userToAdd = new User(userID, displayName, null, new ScaffoldPermissions(userID), active, configurable);
				userMap.put(userID, userToAdd);
				returnUsers.add(userToAdd);
			}
		}
		userArray = returnUsers.toArray(new User[returnUsers.size()]);
		return userArray;
	}

	public boolean removeRole(final String roleID, IURMProgressMonitor monitor) throws IOException {
		boolean retValue = false;
		if ((roleID != null) && (roleID.trim().length() != 0)) {
			String roleList = dataSource.getProperty(PROP_ROLE_LIST);
			String newRoleList = removeValueFromList(roleID, roleList);
			// A null list, or an ID not in the list, leaves retValue false, so nothing is saved or
			// reloaded. The name and users keys are removed from the data source in either case.
			if (newRoleList != null && !newRoleList.equals(roleList)) {
				dataSource.putProperty(PROP_ROLE_LIST, newRoleList);
				retValue = true;
			}
			dataSource.removeProperty(PROP_ROLE_LIST + "." + roleID + ".name");
			dataSource.removeProperty(PROP_ROLE_LIST + "." + roleID + ".users");
			if (retValue) {
				dataSource.save();
				reload(null, null);
			}
			return retValue;
		}
		return false;
	}

	public boolean removeUser(String userID, IURMProgressMonitor monitor) throws IOException {
		boolean retValue = false;
		if ((userID != null) && (userID.trim().length() != 0)) {
			String userList = dataSource.getProperty(PROP_USER_LIST);
			String newUserList = removeValueFromList(userID, userList);
			if (newUserList != null && !newUserList.equals(userList)) {
				dataSource.putProperty(PROP_USER_LIST, newUserList);
				retValue = true;
			}
			dataSource.removeProperty(PROP_USER_LIST + "." + userID + ".name");
			dataSource.removeProperty(PROP_USER_LIST + "." + userID + ".password");
			if (retValue) {
				dataSource.save();
				reload();
			}
			return retValue;
		}
		return false;
	}

	public boolean saveRole(IRole role, IURMProgressMonitor monitor) throws IOException {
		if ((role == null) || (role.getHolderID() == null)) {
			return false;
		}
		boolean retValue = false;
		String totalRoleList = dataSource.getProperty(PROP_ROLE_LIST);
		String newRoleList = addValueToList(role.getHolderID(), totalRoleList);
		// Each field is written only when it differs from the stored value, and retValue records
		// whether any field changed so that save and reload run only then. getDisplayName must not
		// be null here.
		if (!newRoleList.equals(totalRoleList)) {
			dataSource.putProperty(PROP_ROLE_LIST, newRoleList);
			retValue = true;
		}
		if (!role.getDisplayName().equals(dataSource.getProperty(PROP_ROLE_LIST + "." + role.getHolderID() + ".name"))) {
			retValue = true;
			dataSource.putProperty(PROP_ROLE_LIST + "." + role.getHolderID() + ".name", role.getDisplayName());
		}
		IUser[] users = role.getUsers();
		if (users != null) {
			// The users value is rebuilt from an empty string, and prepending reverses the order:
			// users u1 then u2 give "u2,u1". Because the stored value is compared as a plain
			// string, a different order counts as a change.
			String userList = "";
			for (IUser user : users) {
				if ((user != null) && (user.getHolderID() != null)) {
					userList = addValueToList(user.getHolderID(), userList);
				}
			}
			if (!userList.equals(dataSource.getProperty(PROP_ROLE_LIST + "." + role.getHolderID() + ".users"))) {
				dataSource.putProperty(PROP_ROLE_LIST + "." + role.getHolderID() + ".users", userList);
				retValue = true;
			}
		}
		if (!(Boolean.toString(role.isActive()).equals(dataSource.getProperty(PROP_ROLE_LIST + "." + role.getHolderID() + ".active")))) {
			retValue = true;
			dataSource.putProperty(PROP_ROLE_LIST + "." + role.getHolderID() + ".active", Boolean.toString(role.isActive()));
		}
		
		if (retValue) {
			dataSource.save();
			reload();
		}
		return retValue;
	}

	public boolean updateUserPassword(String userID, String password, IURMProgressMonitor monitor) {
		// This two-argument getUser looks the user up by ID alone, without checking a password, so
		// the old password is never checked on this path.
		return updateUserPassword(getUser(userID, null), null, password, monitor);
	}

	public boolean updateUserPassword(IUser user, String oldPassword, String password, IURMProgressMonitor monitor) {
		// The new password must have at least four characters after trimming. The cache is updated
		// before saving, and if save throws, reload rebuilds the caches from the data source.
		if ((user == null) //
				|| (password == null) //
				|| (password.trim().length() < 4)) {
			return false;
		}
		userNamesToPassword.put(user.getHolderID(), password);
		dataSource.putProperty(PROP_USER_LIST + "." + user.getHolderID() + ".password", password);
		try {
			dataSource.save();
		} catch (IOException e) {
			reload();
			return false;
		}
		return true;
	}

	public boolean updateUserRoles(String userID, String[] roles, IURMProgressMonitor monitor) {
		// roles must not be null, since it is passed straight to Arrays.asList. Only roles already
		// named in urm.data.roles are touched, and a role's users entry is changed only when the
		// membership differs.
		List<String> roleList = Arrays.asList(roles);
		boolean retValue = false;
		String dataRoleList = dataSource.getProperty(PROP_ROLE_LIST);
		if ((dataRoleList == null) || (dataRoleList.trim().length() <= 0)) {
			return retValue;
		}
		String[] roleIDs = dataRoleList.split("\\Q,\\E");
		for (String roleID : roleIDs) {
			// Splitting keeps leading empty entries, for example from ",a", so blank IDs are
			// skipped here.
			if (roleID.trim().length() <= 0) {
				continue;
			}
			if (roleList.contains(roleID)) {
				String roleUsers = dataSource.getProperty(PROP_ROLE_LIST + "." + roleID + ".users");
				String newRoleUsers = addValueToList(userID, roleUsers);
				if (!newRoleUsers.equals(roleUsers)) {
					dataSource.putProperty(PROP_ROLE_LIST + "." + roleID + ".users", newRoleUsers);
					retValue = true;
				}
			} else {
				String roleUsers = dataSource.getProperty(PROP_ROLE_LIST + "." + roleID + ".users");
				String newRoleUsers = removeValueFromList(userID, roleUsers);
				// a role without a users entry has nothing to remove
				if (newRoleUsers != null && !newRoleUsers.equals(roleUsers)) {
					dataSource.putProperty(PROP_ROLE_LIST + "." + roleID + ".users", newRoleUsers);
					retValue = true;
				}
			}
		}
		// Only properties are changed here; neither save nor reload is called, so saveUser does
		// both afterwards.
		return retValue;
	}

	public boolean saveUser(IUser user, String password, IURMProgressMonitor monitor) throws IOException, UpdateException {
		if ((user == null) //
				|| (user.getHolderID() == null)) {
			return false;
		}
		// User IDs must contain '@', which getPermissionHolder relies on to tell users from roles.
		// A null password leaves the stored password as it is.
		if (user.getHolderID().indexOf('@') < 0) {
			throw new UpdateException("Invalid User ID");
		}
		if ((password != null) //
				&& (password.trim().length() < 4)) {
			throw new UpdateException("Password too short");
		}
		boolean retValue = false;
		String userList = dataSource.getProperty(PROP_USER_LIST);
		String newUserList = addValueToList(user.getHolderID(), userList);
		if (!(newUserList.equals(userList))) {
			dataSource.putProperty(PROP_USER_LIST, newUserList);
			retValue = true;
		}
		if (password != null) {
			retValue = true;
			dataSource.putProperty(PROP_USER_LIST + "." + user.getHolderID() + ".password", password);
		}
		if (!user.getDisplayName().equals(dataSource.getProperty(PROP_USER_LIST + "." + user.getHolderID() + ".name"))) {
			retValue = true;
			dataSource.putProperty(PROP_USER_LIST + "." + user.getHolderID() + ".name", user.getDisplayName());
		}
		if (!(Boolean.toString(user.isActive()).equals(dataSource.getProperty(PROP_USER_LIST + "." + user.getHolderID() + ".active")))) {
			retValue = true;
			dataSource.putProperty(PROP_USER_LIST + "." + user.getHolderID() + ".active", Boolean.toString(user.isActive()));
		}
		IRole[] roles = user.getRoles();
		if (roles != null) {
			String[] roleIDs = new String[roles.length];
			for (int i = 0; i < roles.length; i++) {
				// A skipped role leaves a null slot in roleIDs, and a null slot never matches a
				// role ID in updateUserRoles.
				if ((roles[i] == null) || (roles[i].getHolderID() == null)) {
					continue;
				}
				roleIDs[i] = roles[i].getHolderID();
			}
			// updateUserRoles comes first in the expression so that it runs even when retValue is
			// already true; the other order would short-circuit and skip the role changes.
			retValue = updateUserRoles(user.getHolderID(), roleIDs, null) || retValue;
		}

		if (retValue) {
			dataSource.save();
			reload();
		}
		return retValue;
	}

	@Override
	public Role[] getRoles(IURMProgressMonitor monitor) {
		if (rolesInitialized) {
			return roleArray;
		}
		rolesInitialized = true;
		Collection<Role> returnRoles = new LinkedList<Role>();
		String roleListCombined = dataSource.getProperty(PROP_ROLE_LIST);
		if ((roleListCombined != null) && (roleListCombined.trim().length() > 0)) {
			String[] individualRoles = roleListCombined.split("\\Q,\\E");
			for (String roleID : individualRoles) {
				String name = dataSource.getProperty(PROP_ROLE_LIST + "." + roleID + ".name");
				boolean active = Boolean.toString(true).equals(dataSource.getProperty(PROP_ROLE_LIST + "." + roleID + ".active"));
				boolean configurable = Boolean.toString(true).equals(dataSource.getProperty(PROP_ROLE_LIST + "." + roleID + ".configurable"));
				String usersWithRoleCombined = dataSource.getProperty(PROP_ROLE_LIST + "." + roleID + ".users");
				Role roleToAdd = new Role(roleID, name, null, new ScaffoldPermissions(roleID), active, configurable);
				// User IDs in a role's users entry that are not in userMap are ignored. Each link
				// is added in both directions, so the role lists the user and the user lists the
				// role.
				if ((usersWithRoleCombined != null) && (usersWithRoleCombined.trim().length() > 0)) {
					String[] usersWithRoleStr = usersWithRoleCombined.split("\\Q,\\E");
					for (String userID : usersWithRoleStr) {
						User user = userMap.get(userID);
						if (user != null) {
							roleToAdd.addUser(user);
							user.addRole(roleToAdd);
						}
					}
				}
				roleMap.put(roleID, roleToAdd);
				returnRoles.add(roleToAdd);
			}
		}
		roleArray = returnRoles.toArray(new Role[returnRoles.size()]);
		return roleArray;
	}

	public void close() {
		return;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public String getUserDomain() {
		return null;
	}

	public boolean isClosed() {
		return false;
	}

	public IUser createDefaultUser(IPermissionSource permissionSource) {
		// The default user draws its permissions from the given permission source rather than from
		// this class's permSource.
		return new UserWithPermSource(permissionSource);
	}

	@Override
	public ILoginResponse getLoginResponse(String username, String password) {
		// An unknown user or a wrong password makes getUser return null, and that null is passed
		// to the login response.
		IUser user = getUser(username, password, null);
		return new DefaultLoginResponse(user);
	}
}
