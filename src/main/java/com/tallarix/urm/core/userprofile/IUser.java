package com.tallarix.urm.core.userprofile;

/**
 * A user.
 */
public interface IUser extends IPermissionHolder {

	/**
	 * @return the roles the user has
	 */
	public IRole[] getRoles();
}
