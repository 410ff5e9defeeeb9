package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * A login response that carries the user found and no message of its own.
 */
public class DefaultLoginResponse implements ILoginResponse {

	private IUser user;
	private String responseMessage;

	/**
	 * Constructor.
	 * @param user the user signed in, or null when the login failed
	 */
	public DefaultLoginResponse(IUser user) {
		this.user = user;
	}

	@Override
	public IUser getUser() {
		return user;
	}

	@Override
	public String getResponseMessage() {
		return responseMessage;
	}
}
