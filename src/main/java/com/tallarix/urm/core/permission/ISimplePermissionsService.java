package com.tallarix.urm.core.permission;

/**
 * The least that a permissions service offers: user listeners and activity pings.
 */
public interface ISimplePermissionsService {

	/**
	 * Adds a listener told of every change of the active user.
	 * @param listener the listener
	 */
	public void addUserListener(IUserListener listener);

	/**
	 * Removes a user listener.
	 * @param listener the listener
	 */
	public void removeUserListener(IUserListener listener);

	/**
	 * Tells the service that the user is active, which starts the session timeout again.
	 */
	public void pingActiveUser();
}
