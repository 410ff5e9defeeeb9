package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host application's registry of identifiable objects, by primary ID. A
 * registered object leaves the registry when it closes.
 */
public class IdentifiableObjectRegistryFactory {

	/**
	 * The registry.
	 */
	public static class IdentifiableObjectRegistry implements IIdentifiableObjectListener {
		private Map<String, IIdentifiableObject> objects = new ConcurrentHashMap<String, IIdentifiableObject>();

		/**
		 * Registers an object, replacing one with the same ID.
		 * @param object the object
		 */
		public void addIdentifiableObject(IIdentifiableObject object) {
			objects.put(object.getPrimaryIdentifier(), object);
			object.addIdentifiableObjectListener(this);
		}

		@Override
		public void objectClosed(IIdentifiableObject object) {
			objects.remove(object.getPrimaryIdentifier(), object);
		}
	}

	private static IdentifiableObjectRegistry registry = new IdentifiableObjectRegistry();

	/**
	 * @return the registry
	 */
	public static IdentifiableObjectRegistry getIdentifiableObjectRegistry() {
		return registry;
	}
}
