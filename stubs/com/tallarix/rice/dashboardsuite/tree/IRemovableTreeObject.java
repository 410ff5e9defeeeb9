package com.tallarix.rice.dashboardsuite.tree;

/**
 * Stand-in for the host application's interface of tree objects that the user may remove.
 */
public interface IRemovableTreeObject {

	/**
	 * @return true when the object may be removed now
	 */
	public boolean isRemoveEnabled();

	/**
	 * Removes the object: closes it.
	 */
	public void close();
}
