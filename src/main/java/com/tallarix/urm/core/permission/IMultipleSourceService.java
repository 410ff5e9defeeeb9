package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.util.IDataSourceProvider;

/**
 * A permissions service that chooses among several data sources.
 */
public interface IMultipleSourceService {

	/**
	 * @return every open data source that the program knows
	 */
	public IDataSourceProvider[] getSources();

	/**
	 * @return the active data source, or null
	 */
	public IDataSourceProvider getActiveSource();

	/**
	 * Makes a source the active one.
	 * @param sourceID the source's ID
	 * @return false when the source is unknown or unavailable
	 */
	public boolean setActiveSource(String sourceID);
}
