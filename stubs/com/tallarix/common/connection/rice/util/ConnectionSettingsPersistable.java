package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import org.eclipse.ui.IMemento;

/**
 * Stand-in for the host application's persistence of connection settings: each property is an
 * attribute of the memento.
 */
public class ConnectionSettingsPersistable {

	private ConnectionSettings settings;

	/**
	 * Constructor for settings to be restored.
	 */
	public ConnectionSettingsPersistable() {
		this(new ConnectionSettings());
	}

	/**
	 * Constructor for settings to be saved.
	 * @param settings the settings
	 */
	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	/**
	 * Writes the settings into a memento.
	 * @param memento the memento
	 */
	public void saveState(IMemento memento) {
		for (String key : settings.getPropertyKeys())
			memento.putString(key, settings.getProperty(key));
	}

	/**
	 * Reads the settings from a memento.
	 * @param memento the memento
	 */
	public void restoreState(IMemento memento) {
		for (String key : memento.getAttributeKeys())
			settings.setProperty(key, memento.getString(key));
	}

	/**
	 * @return the settings
	 */
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}
}
