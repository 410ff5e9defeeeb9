package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.rice.dashboardsuite.util.props.IApplicationPropertyService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host application's property service: keeps the properties and prints each
 * one that it is given.
 */
public class ApplicationPropertyService implements IApplicationPropertyService {

	private Map<String, String> properties = new ConcurrentHashMap<String, String>();

	@Override
	public void setProperty(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
		System.out.println("[dashboard] property " + key + " = " + value);
	}

	@Override
	public String getProperty(String key) {
		return properties.get(key);
	}
}
