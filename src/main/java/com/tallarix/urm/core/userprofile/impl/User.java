package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A user with its roles and permissions.
 */
public class User extends PermissionHolder implements IUser {

	private List<IRole> roles = new ArrayList<IRole>();

	/**
	 * Constructor.
	 * @param userID the user ID
	 * @param displayName the name shown to the user
	 * @param roles the roles the user starts with, or null
	 * @param permissions the user's permissions
	 * @param active true when the account is enabled
	 * @param configurable true when the user's permissions may be configured
	 */
	public User(String userID, String displayName, IRole[] roles, Permissions permissions, boolean active, boolean configurable) {
		super(userID, displayName, permissions, active, configurable);
		if (roles != null)
			this.roles.addAll(Arrays.asList(roles));
	}

	/**
	 * Gives the user a role.
	 * @param role the role
	 */
	public void addRole(IRole role) {
		if (!roles.contains(role))
			roles.add(role);
	}

	@Override
	public IRole[] getRoles() {
		return roles.toArray(new IRole[roles.size()]);
	}
}
