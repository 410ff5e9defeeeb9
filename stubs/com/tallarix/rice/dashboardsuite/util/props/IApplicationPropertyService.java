package com.tallarix.rice.dashboardsuite.util.props;

/**
 * Stand-in for the host application's property service, registered as an OSGi service: named
 * values that the application's parts share.
 */
public interface IApplicationPropertyService {

	/**
	 * @param key the property
	 * @param value the value; null clears it
	 */
	public void setProperty(String key, String value);

	/**
	 * @param key the property
	 * @return the value, or null
	 */
	public String getProperty(String key);
}
