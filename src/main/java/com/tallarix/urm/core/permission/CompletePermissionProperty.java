package com.tallarix.urm.core.permission;

/**
 * A permission property that also knows the object it belongs to.
 */
public class CompletePermissionProperty extends PermissionProperty {

	/**
	 * Constructor.
	 * @param userID the user or role, or null for a template
	 * @param objectInfo the object
	 * @param propertyID the property
	 * @param displayName the property's name shown to the user
	 * @param state the state bits
	 */
	public CompletePermissionProperty(String userID, IPermissionObjectInfo objectInfo, String propertyID, String displayName, int state) {
		super(userID, objectInfo.getObjectIdentifier(), propertyID, displayName, state);
	}
}
