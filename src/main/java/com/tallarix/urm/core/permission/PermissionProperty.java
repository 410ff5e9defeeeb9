package com.tallarix.urm.core.permission;

/**
 * One holder's setting of one property of one object.
 */
public class PermissionProperty {

	/** State bit: the property is allowed. */
	public static final int STATE_ALLOWED = 1;
	/** State bit: the setting is explicit rather than inherited. */
	public static final int STATE_EXPLICIT = 2;

	private String userID;
	private String objectID;
	private String propertyID;
	private String displayName;
	private int state;

	/**
	 * Constructor.
	 * @param userID the user or role
	 * @param objectID the object
	 * @param propertyID the property
	 * @param displayName the property's name shown to the user
	 * @param state the state bits
	 */
	public PermissionProperty(String userID, String objectID, String propertyID, String displayName, int state) {
		this.userID = userID;
		this.objectID = objectID;
		this.propertyID = propertyID;
		this.displayName = displayName;
		this.state = state;
	}

	/**
	 * @return the user or role
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @return the object
	 */
	public String getObjectID() {
		return objectID;
	}

	/**
	 * @return the property
	 */
	public String getPropertyID() {
		return propertyID;
	}

	/**
	 * @return the property's name shown to the user
	 */
	public String getPropertyDisplayName() {
		return displayName;
	}

	/**
	 * @return true when the property is allowed
	 */
	public boolean isAllowed() {
		return (state & STATE_ALLOWED) != 0;
	}

	/**
	 * @return true when the setting is explicit
	 */
	public boolean isExplicit() {
		return (state & STATE_EXPLICIT) != 0;
	}
}
