package com.tallarix.common.connection;

/**
 * Stand-in for the host application's interface of objects whose connection settings can be
 * changed.
 */
public interface IUpdateableConnectable {

	/**
	 * @param newSettings the new settings
	 * @return true when the settings were taken
	 */
	public boolean updateConnectionSettings(ConnectionSettings newSettings);
}
