package com.tallarix.urm.core.impl.service;

/**
 * The part of sign-in that needs the user: the login preferences and the login prompt. The
 * plug-in registers one as an OSGi service; the core hands it the permissions service.
 */
public interface IURMServiceHelper {

	/**
	 * Releases the helper.
	 */
	public void dispose();

	/**
	 * @return the login preferences
	 */
	public AbstractLoginPreferences getLoginPreferences();

	/**
	 * Asks the user to sign in.
	 * @param force true to ask even when somebody is signed in or was asked already
	 * @param block true to wait for the answer
	 */
	public void promptForSignIn(boolean force, boolean block);

	/**
	 * Hands over the permissions service.
	 * @param service the service
	 */
	public void setPermissionsService(DefaultPermissionsService service);
}
