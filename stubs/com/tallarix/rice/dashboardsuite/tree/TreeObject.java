package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host application's product tree node: a named object whose listeners hear
 * when it is closed.
 */
public abstract class TreeObject {

	/**
	 * Told when a tree object is closed.
	 */
	public interface ITreeListener {
		/**
		 * @param object the object closed
		 */
		public void objectClosed(TreeObject object);
	}

	private List<ITreeListener> treeListeners = new CopyOnWriteArrayList<ITreeListener>();

	/**
	 * @return the name shown in the tree
	 */
	public abstract String getDisplayName();

	/**
	 * @param listener listener to add
	 */
	public void addTreeListener(ITreeListener listener) {
		treeListeners.add(listener);
	}

	/**
	 * Tells the listeners that an object was closed.
	 * @param object the object closed
	 */
	protected void fireClosed(TreeObject object) {
		for (ITreeListener listener : treeListeners)
			listener.objectClosed(object);
	}
}
