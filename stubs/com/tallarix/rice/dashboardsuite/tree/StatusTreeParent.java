package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host application's tree node with a status: 0 fine, 1 a notice, 2 a fault,
 * each with a message.
 */
public abstract class StatusTreeParent extends TreeObject {

	/**
	 * Told when a node's status changes.
	 */
	public interface IStatusListener {
		/**
		 * @param source the node
		 * @param status the new status
		 * @param message the new status message
		 */
		public void statusChanged(StatusTreeParent source, int status, String message);
	}

	/**
	 * Keeps a node's status listeners.
	 */
	public static class StatusListenerManager {
		private List<IStatusListener> listeners = new CopyOnWriteArrayList<IStatusListener>();

		/**
		 * @param listener listener to add
		 */
		public void addListener(IStatusListener listener) {
			listeners.add(listener);
		}

		/**
		 * @param listener listener to remove
		 */
		public void removeListener(IStatusListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Tells every listener of a status change.
		 * @param source the node
		 * @param status the new status
		 * @param message the new status message
		 */
		public void fireStatusChanged(StatusTreeParent source, int status, String message) {
			for (IStatusListener listener : listeners)
				listener.statusChanged(source, status, message);
		}
	}

	private StatusListenerManager statusListenerManager = new StatusListenerManager();
	private boolean hasChildren;

	/**
	 * Constructor.
	 * @param hasChildren true when the node holds children in the tree
	 */
	public StatusTreeParent(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	/**
	 * @return true when the node holds children in the tree
	 */
	public boolean hasChildren() {
		return hasChildren;
	}

	/**
	 * @return the node's status listeners
	 */
	public StatusListenerManager getStatusListenerManager() {
		return statusListenerManager;
	}

	/**
	 * @return 0 fine, 1 a notice, 2 a fault
	 */
	public abstract int getStatus();

	/**
	 * @return the message of the status, or null
	 */
	public abstract String getStatusMessage();
}
