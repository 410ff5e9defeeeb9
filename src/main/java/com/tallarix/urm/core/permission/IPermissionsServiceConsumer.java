package com.tallarix.urm.core.permission;

/**
 * Registered as an OSGi service by whoever wants the permissions service handed to it.
 */
public interface IPermissionsServiceConsumer {

	/**
	 * Hands the service over; called again whenever its active source changes.
	 * @param service the service
	 */
	public void setPermissionsService(IPermissionsService service);

	/**
	 * Takes the service back.
	 * @param service the service that goes
	 */
	public void unsetPermissionsService(IPermissionsService service);
}
