package com.tallarix.urm.core.impl.datasource;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.rice.util.propsfile.PropsFileDataSource;
import com.tallarix.urm.rice.util.propsfile.PropsFilePermissionSource;
import com.tallarix.urm.rice.util.propsfile.PropsFileUserSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * The data source named by a host connection settings object: the users-and-permissions props
 * file at the settings' location. There is one open provider per source ID, the file's absolute
 * path.
 */
public class CSDataSourceProvider implements IDataSourceProvider {

	/** Every open provider by source ID, in the order they were made. */
	private static final Map<String, CSDataSourceProvider> providers = new LinkedHashMap<String, CSDataSourceProvider>();

	private String sourceID;
	private ConnectionSettings settings;
	private IPermissionSource permissionSource;
	private IUserSource userSource;
	private volatile boolean closed = false;

	/**
	 * Gives the provider for the file that the settings name: the open one for that file, which
	 * takes the new settings, or a new one.
	 * @param settings the connection settings
	 * @return the provider
	 * @throws NamingException when the settings name no file
	 */
	public static synchronized CSDataSourceProvider getDataSourceProvider(ConnectionSettings settings) throws NamingException {
		String location = settings == null ? null : settings.getLocation();
		if (location == null || location.trim().isEmpty())
			throw new NamingException("The connection settings name no data source file");
		String sourceID = new File(location.trim()).getAbsoluteFile().toPath().normalize().toString();
		CSDataSourceProvider provider = providers.get(sourceID);
		if (provider == null) {
			provider = new CSDataSourceProvider(sourceID);
			providers.put(sourceID, provider);
		}
		provider.settings = settings;
		return provider;
	}

	/**
	 * @return every open provider, in the order they were made
	 */
	public static synchronized CSDataSourceProvider[] getOpenProviders() {
		return providers.values().toArray(new CSDataSourceProvider[providers.size()]);
	}

	private CSDataSourceProvider(String sourceID) {
		this.sourceID = sourceID;
		try {
			PropsFileDataSource data = new PropsFileDataSource(sourceID);
			permissionSource = new PropsFilePermissionSource(data);
			userSource = new PropsFileUserSource(permissionSource, data);
		} catch (IOException e) {
			// An unreadable file leaves the source without users: it is unavailable.
			System.err.println("Unable to read data source " + sourceID + ": " + e.getMessage());
		}
	}

	/**
	 * @return the connection settings the provider was last given
	 */
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	/**
	 * @return true when the settings mark the source as a legacy one
	 */
	public boolean getIsLegacy() {
		return settings.isLegacy();
	}

	@Override
	public String getSourceID() {
		return sourceID;
	}

	@Override
	public String getDisplayName() {
		String name = settings.getName();
		return name == null || name.trim().isEmpty() ? new File(sourceID).getName() : name;
	}

	@Override
	public boolean isAvailable() {
		return !closed && userSource != null && new File(sourceID).isFile();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public IUserSource getUserSource() {
		return userSource;
	}

	@Override
	public IPermissionSource getPermissionSource() {
		return permissionSource;
	}

	@Override
	public void close() {
		closed = true;
		if (userSource != null) {
			userSource.close();
			permissionSource.close();
		}
		synchronized (CSDataSourceProvider.class) {
			providers.remove(sourceID, this);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CSDataSourceProvider && sourceID.equals(((CSDataSourceProvider) obj).sourceID);
	}

	@Override
	public int hashCode() {
		return sourceID.hashCode();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
