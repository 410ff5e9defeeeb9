package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

/**
 * What users and roles share: ID, name, permissions and state.
 */
public abstract class PermissionHolder implements IPermissionHolder {

	private String holderID;
	private String displayName;
	private Permissions permissions;
	private boolean active;

	/**
	 * Constructor.
	 * @param holderID the user or role ID
	 * @param displayName the name shown to the user
	 * @param permissions the holder's permissions
	 * @param active true when the holder is enabled
	 * @param configurable true when the holder's permissions may be configured (not kept here)
	 */
	protected PermissionHolder(String holderID, String displayName, Permissions permissions, boolean active, boolean configurable) {
		this.holderID = holderID;
		this.displayName = displayName;
		this.permissions = permissions;
		this.active = active;
	}

	@Override
	public String getHolderID() {
		return holderID;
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
	 * @return the holder's permissions
	 */
	public Permissions getPermissions() {
		return permissions;
	}
}
