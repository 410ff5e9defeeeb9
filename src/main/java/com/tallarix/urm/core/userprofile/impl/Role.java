package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A role with its users and permissions.
 */
public class Role extends PermissionHolder implements IRole {

	private List<IUser> users = new ArrayList<IUser>();

	/**
	 * Constructor.
	 * @param roleID the role ID
	 * @param displayName the name shown to the user
	 * @param users the users the role starts with, or null
	 * @param permissions the role's permissions
	 * @param active true when the role is enabled
	 * @param configurable true when the role's permissions may be configured
	 */
	public Role(String roleID, String displayName, IUser[] users, Permissions permissions, boolean active, boolean configurable) {
		super(roleID, displayName, permissions, active, configurable);
		if (users != null)
			this.users.addAll(Arrays.asList(users));
	}

	/**
	 * Gives the role to a user.
	 * @param user the user
	 */
	public void addUser(IUser user) {
		if (!users.contains(user))
			users.add(user);
	}

	@Override
	public IUser[] getUsers() {
		return users.toArray(new IUser[users.size()]);
	}
}
