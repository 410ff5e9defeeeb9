package com.tallarix.rice.dashboardsuite.identifiable;

/**
 * Stand-in for the host application's interface of objects that other parts find by ID.
 */
public interface IIdentifiableObject {

	/**
	 * @return the ID the object is found by
	 */
	public String getPrimaryIdentifier();

	/**
	 * @return other IDs of the object, or null
	 */
	public String[] getSecondaryIdentifiers();

	/**
	 * @return a description shown to the user
	 */
	public String getDescription();

	/**
	 * @return the object itself
	 */
	public Object getObject();

	/**
	 * @param listener listener to add
	 */
	public void addIdentifiableObjectListener(IIdentifiableObjectListener listener);

	/**
	 * @param listener listener to remove
	 */
	public void removeIdentifiableObjectListener(IIdentifiableObjectListener listener);
}
