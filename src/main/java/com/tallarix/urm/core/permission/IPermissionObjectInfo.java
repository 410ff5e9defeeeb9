package com.tallarix.urm.core.permission;

/**
 * What identifies an object that permissions are set on.
 */
public interface IPermissionObjectInfo {

	/**
	 * @return the object's ID; nested objects carry their parents' IDs, separated by commas
	 */
	public String getObjectIdentifier();

	/**
	 * @return the name shown to the user
	 */
	public String getDisplayName();

	/**
	 * @return the object's type
	 */
	public String getObjectType();
}
