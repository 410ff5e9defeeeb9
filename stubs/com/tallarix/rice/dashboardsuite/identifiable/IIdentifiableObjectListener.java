package com.tallarix.rice.dashboardsuite.identifiable;

/**
 * Stand-in for the host application's listener told when an identifiable object closes.
 */
public interface IIdentifiableObjectListener {

	/**
	 * @param object the object closed
	 */
	public void objectClosed(IIdentifiableObject object);
}
