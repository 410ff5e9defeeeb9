package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * The answer of a user source to a login attempt.
 */
public interface ILoginResponse {

	/**
	 * @return the user signed in, or null when the login failed
	 */
	public IUser getUser();

	/**
	 * @return the source's own message for a failed login, or null for the default one
	 */
	public String getResponseMessage();
}
