package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

/**
 * A source of users and roles that people sign in against.
 */
public interface IUserSource {

	/**
	 * @param monitor progress monitor, may be null
	 * @return every user of the source
	 */
	public IUser[] getUsers(IURMProgressMonitor monitor);

	/**
	 * @param monitor progress monitor, may be null
	 * @return every role of the source
	 */
	public IRole[] getRoles(IURMProgressMonitor monitor);

	/**
	 * Checks a user ID and password.
	 * @param userID the user ID
	 * @param password the password
	 * @param monitor progress monitor, may be null
	 * @return the user, or null when the ID and password do not match
	 */
	public IUser getUser(String userID, String password, IURMProgressMonitor monitor);

	/**
	 * Attempts a login.
	 * @param username the user ID
	 * @param password the password
	 * @return the response, never null
	 */
	public ILoginResponse getLoginResponse(String username, String password);

	/**
	 * Changes a user's password.
	 * @param user the user
	 * @param oldPassword the current password
	 * @param password the new password
	 * @param monitor progress monitor, may be null
	 * @return true when the password was changed
	 */
	public boolean updateUserPassword(IUser user, String oldPassword, String password, IURMProgressMonitor monitor);

	/**
	 * Creates the user that is active while nobody is signed in.
	 * @param permissionSource the permission source of the same data source
	 * @return the default user
	 */
	public IUser createDefaultUser(IPermissionSource permissionSource);

	/**
	 * @return true when users and passwords cannot be changed through this source
	 */
	public boolean isReadOnly();

	/**
	 * @return the domain appended to user IDs given without one, or null
	 */
	public String getUserDomain();

	/**
	 * Releases the source.
	 */
	public void close();
}
