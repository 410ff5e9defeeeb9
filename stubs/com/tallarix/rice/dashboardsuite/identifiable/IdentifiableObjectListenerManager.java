package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host application's keeper of an identifiable object's listeners.
 */
public class IdentifiableObjectListenerManager {

	private List<IIdentifiableObjectListener> listeners = new CopyOnWriteArrayList<IIdentifiableObjectListener>();

	/**
	 * Constructor.
	 * @param object the object whose listeners are kept
	 */
	public IdentifiableObjectListenerManager(IIdentifiableObject object) {
	}

	/**
	 * @param listener listener to add
	 */
	public void addListener(IIdentifiableObjectListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener listener to remove
	 */
	public void removeListener(IIdentifiableObjectListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Drops every listener.
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Tells every listener that the object closed.
	 * @param object the object closed
	 */
	public void fireObjectClosed(IIdentifiableObject object) {
		for (IIdentifiableObjectListener listener : listeners)
			listener.objectClosed(object);
	}
}
