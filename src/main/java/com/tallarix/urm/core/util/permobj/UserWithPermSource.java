package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;

/**
 * The default user: active while nobody is signed in. It has no account of its own, so no ID,
 * and it is allowed what its permission source allows by default.
 */
public class UserWithPermSource implements IUser {

	private IPermissionSource permissionSource;

	/**
	 * Constructor.
	 * @param permissionSource the permission source of the active data source
	 */
	public UserWithPermSource(IPermissionSource permissionSource) {
		this.permissionSource = permissionSource;
	}

	/**
	 * @return true when the permission source allows by default what no setting names
	 */
	public boolean isAllowByDefault() {
		return permissionSource != null && permissionSource.isAllowByDefault(this);
	}

	@Override
	public String getHolderID() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return "Default User";
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public IRole[] getRoles() {
		return new IRole[0];
	}
}
