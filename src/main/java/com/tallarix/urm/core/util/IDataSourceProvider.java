package com.tallarix.urm.core.util;

/**
 * A data source: where users, roles and permissions come from.
 */
public interface IDataSourceProvider {

	/**
	 * @return the ID that tells this source from every other
	 */
	public String getSourceID();

	/**
	 * @return the name shown to the user
	 */
	public String getDisplayName();

	/**
	 * @return true when the source can be used now
	 */
	public boolean isAvailable();

	/**
	 * @return true once the source has been closed
	 */
	public boolean isClosed();

	/**
	 * @return the user source, or null when the source cannot be read
	 */
	public IUserSource getUserSource();

	/**
	 * @return the permission source, or null when the source cannot be read
	 */
	public IPermissionSource getPermissionSource();

	/**
	 * Closes the source.
	 */
	public void close();
}
