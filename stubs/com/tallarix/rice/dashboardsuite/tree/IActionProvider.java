package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.action.IAction;

/**
 * Stand-in for the host application's interface of tree objects with an action run on a
 * double-click.
 */
public interface IActionProvider {

	/**
	 * @return the action, or null for none
	 */
	public IAction getDefaultAction();
}
