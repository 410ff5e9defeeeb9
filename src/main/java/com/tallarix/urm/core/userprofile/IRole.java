package com.tallarix.urm.core.userprofile;

/**
 * A role: a group of users that share permissions.
 */
public interface IRole extends IPermissionHolder {

	/**
	 * @return the users that have the role
	 */
	public IUser[] getUsers();
}
