package com.tallarix.urm.rice.prodtree;

import com.tallarix.urm.rice.internal.URMActivator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry used to track globally known tree objects that represent a data source
 */
public class URMTreeObjectRegistry {
	
	/**
	 * Created eagerly, one registry per class loader.
	 */
	private static URMTreeObjectRegistry reg = new URMTreeObjectRegistry();
	
	public static URMTreeObjectRegistry getRegistry() {
		return reg;
	}
	
	/**
	 * Keyed by source ID. ConcurrentHashMap rejects null keys, so a provider with a null source ID
	 * makes put throw.
	 */
	private Map<String, URMTreeObject> treeObjects;
	
	private URMTreeObjectRegistry() {
		treeObjects = new ConcurrentHashMap<String, URMTreeObject>();
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by callers change the registry.
	 */
	public Map<String, URMTreeObject> getObjects() {
		return treeObjects;
	}
	
	/**
	 * Clearing does not close the removed objects.
	 */
	public void clearRegistry() {
		treeObjects.clear(); 
	}
	
	public URMTreeObject getDataSourceTreeObj(String uniqueID) {
		return treeObjects.get(uniqueID);
	}
	
	/**
	 * Adds a tree object to the registry, based on the data source contained within
	 * @param obj
	 */
	public void addTreeObject(URMTreeObject obj) {
		// A later object with the same ID replaces the earlier one without closing it. The active
		// state is then set if the plugin is running.
		treeObjects.put(obj.getDataSource().getSourceID(), obj);
		if (URMActivator.getDefault() != null) {
			obj.updateSourceState(URMActivator.getDefault().getPermissionsService());
		}
	}
	
	/**
	 * Removes a tree object from the registry
	 * @param obj
	 */
	public void removeTreeObject(URMTreeObject obj) {
		// The key is the provider's current source ID.
		treeObjects.remove(obj.getDataSource().getSourceID());
	}
	
}
