/*
 * Maps connection settings to a URM tree object, reusing the one registered under the provider's
 * source ID or creating a new one, whose constructor registers it.
 */
package com.tallarix.urm.rice.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;

import javax.naming.NamingException;

/**
 * Tree Object Factory for retrieving URM objects given a connection settings object.
 */
public class URMTreeObjectFactory implements ICSTreeObjectFactory {

	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {
		CSDataSourceProvider dsp;
		try {
				dsp = CSDataSourceProvider.getDataSourceProvider(cs);
				URMTreeObject treeObj = dsp != null ? URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj(dsp.getSourceID()) : null;
				if (dsp != null && treeObj == null) {
					return new URMTreeObject(dsp);
				}
				// Reached with a null treeObj only when the provider lookup returned null.
				if (treeObj == null) {
					return null;
				}
				// Swaps in the freshly looked-up provider, which also recomputes the active-source
				// state.
				treeObj.updateDataSource(dsp);
				return treeObj;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		// Lookup failures are printed and yield null.
		return null;
	}

}
