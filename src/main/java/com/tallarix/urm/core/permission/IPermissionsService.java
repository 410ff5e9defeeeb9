package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * The permissions service: who is signed in, and signing in and out.
 */
public interface IPermissionsService extends ISimplePermissionsService {

	/**
	 * @return the active user, the default user while nobody is signed in, or null without a source
	 */
	public IUser getActiveUser();

	/**
	 * @return the ID of the signed-in user, or null while nobody is signed in
	 */
	public String getActiveUserID();

	/**
	 * @return true while the default user is active
	 */
	public boolean isDefaultUser();

	/**
	 * Signs the active user out, back to the default user.
	 * @param userRequested true when the user asked for it, false when the session timed out
	 */
	public void signOut(boolean userRequested);

	/**
	 * Asks the user to sign in, without waiting for the answer.
	 * @param force true to ask even when somebody is signed in or was asked already
	 */
	public void promptForSignIn(boolean force);

	/**
	 * Changes a user's password in the active source.
	 * @param userID the user
	 * @param oldPassword the current password
	 * @param newPassword the new password
	 * @return true when the password was changed
	 */
	public boolean changePassword(String userID, String oldPassword, String newPassword);

	/**
	 * Checks a user ID and password against the active source.
	 * @param userID the user
	 * @param password the password
	 * @return the user, or null when they do not match
	 */
	public IUser getUser(String userID, String password);

	/**
	 * @return true when the active source is ready for use: available and holding users
	 */
	public boolean isSystemInitialised();
}
