package com.tallarix.rice.dashboardsuite.tree;

/**
 * Stand-in for the host application's interface of tree objects with a tooltip.
 */
public interface IToolTipProvider {

	/**
	 * @return the tooltip
	 */
	public String getToolTipText();
}
