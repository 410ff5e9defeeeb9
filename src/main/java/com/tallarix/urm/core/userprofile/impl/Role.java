package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A role with its users and permissions.
 */
public class Role implements IRole {

	private String roleID;
	private String displayName;
	private List<IUser> users = new ArrayList<IUser>();
	private Permissions permissions;
	private boolean active;
	private boolean configurable;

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
		this.roleID = roleID;
		this.displayName = displayName;
		if (users != null)
			this.users.addAll(Arrays.asList(users));
		this.permissions = permissions;
		this.active = active;
		this.configurable = configurable;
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

	@Override
	public String getHolderID() {
		return roleID;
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
	 * @return true when the role's permissions may be configured
	 */
	public boolean isConfigurable() {
		return configurable;
	}

	/**
	 * @return the role's permissions
	 */
	public Permissions getPermissions() {
		return permissions;
	}
}
