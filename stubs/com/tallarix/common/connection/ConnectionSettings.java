package com.tallarix.common.connection;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the host application's connection settings: named string properties. Here they
 * name a data source file ("location"), its display name ("name") and whether it is a legacy
 * source ("legacy").
 */
public class ConnectionSettings {

	/** Property key of the display name. */
	public static final String NAME = "name";
	/** Property key of the data source file. */
	public static final String LOCATION = "location";
	/** Property key of the legacy flag, "true" or "false". */
	public static final String LEGACY = "legacy";

	private Map<String, String> properties = new TreeMap<String, String>();

	/**
	 * Constructor for empty settings.
	 */
	public ConnectionSettings() {
	}

	/**
	 * Constructor.
	 * @param name the display name
	 * @param location the data source file
	 */
	public ConnectionSettings(String name, String location) {
		setProperty(NAME, name);
		setProperty(LOCATION, location);
	}

	/**
	 * @param key the property key
	 * @return the value, or null
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * @param key the property key
	 * @param value the value; null removes the property
	 */
	public void setProperty(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}

	/**
	 * @return the keys of every property set
	 */
	public Set<String> getPropertyKeys() {
		return properties.keySet();
	}

	/**
	 * @return the display name
	 */
	public String getName() {
		return getProperty(NAME);
	}

	/**
	 * @return the data source file
	 */
	public String getLocation() {
		return getProperty(LOCATION);
	}

	/**
	 * @return true when the settings mark a legacy source
	 */
	public boolean isLegacy() {
		return Boolean.parseBoolean(getProperty(LEGACY));
	}
}
