package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.ui.IPersistableElement;

/**
 * Stand-in for the host application's interface of tree objects saved with the tree (saveState,
 * getFactoryId) when they say so.
 */
public interface IConditionallyPersistableElement extends IPersistableElement {

	/**
	 * @return true when the object is to be saved
	 */
	public boolean isPersistable();
}
