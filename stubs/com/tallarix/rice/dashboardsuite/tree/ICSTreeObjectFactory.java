package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Stand-in for the host application's factory interface that plug-ins register (extension point
 * csTreeObjectFactories) to make the tree object of a connection.
 */
public interface ICSTreeObjectFactory {

	/**
	 * @param cs the connection settings
	 * @return the tree object, or null when the settings are not the factory's
	 */
	public TreeObject getTreeObject(ConnectionSettings cs);
}
