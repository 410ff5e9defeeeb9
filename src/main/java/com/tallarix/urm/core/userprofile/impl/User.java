package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A user with its roles and permissions.
 */
public class User implements IUser {

	private String userID;
	private String displayName;
	private List<IRole> roles = new ArrayList<IRole>();
	private Permissions permissions;
	private boolean active;
	private boolean configurable;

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
		this.userID = userID;
		this.displayName = displayName;
		if (roles != null)
			this.roles.addAll(Arrays.asList(roles));
		this.permissions = permissions;
		this.active = active;
		this.configurable = configurable;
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

	@Override
	public String getHolderID() {
		return userID;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * @return true when the user's permissions may be configured
	 */
	public boolean isConfigurable() {
		return configurable;
	}

	/**
	 * @return the user's permissions
	 */
	public Permissions getPermissions() {
		return permissions;
	}
}
