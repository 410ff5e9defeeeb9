package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * Told of every change of the active user. Registered as an OSGi service, it is added to the
 * permissions service.
 */
public interface IUserListener {

	/**
	 * @param service the service
	 * @param newUser the new active user
	 */
	public void userChanged(IPermissionsService service, IUser newUser);
}
