package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for the host application's product tree: the top-level objects made from connection
 * settings by the factories that plug-ins register (extension point csTreeObjectFactories), saved
 * at shutdown and made again at the next start.
 */
public class ProductTree {

	/** The factory ID of objects restored from connection settings. */
	public static final String CS_FACTORY_ID = "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";

	private static Set<TreeObject> objects = new LinkedHashSet<TreeObject>();
	private static List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
	private static TreeObject.ITreeListener closeListener = object -> remove(object);

	private ProductTree() {
	}

	/**
	 * @return the objects of the tree
	 */
	public static synchronized TreeObject[] getObjects() {
		return objects.toArray(new TreeObject[objects.size()]);
	}

	/**
	 * @param listener run whenever the tree changes
	 */
	public static void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener listener to remove
	 */
	public static void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds the objects that the registered factories make of connection settings.
	 * @param settings the settings
	 */
	public static void add(ConnectionSettings settings) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.tallarix.urm.rice.csTreeObjectFactories")) {
			try {
				TreeObject object = ((ICSTreeObjectFactory) element.createExecutableExtension("class")).getTreeObject(settings);
				if (object != null) {
					synchronized (ProductTree.class) {
						objects.add(object);
					}
					object.addTreeListener(closeListener);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		fireChanged();
	}

	private static void remove(TreeObject object) {
		synchronized (ProductTree.class) {
			objects.remove(object);
		}
		fireChanged();
	}

	private static void fireChanged() {
		for (Runnable listener : listeners)
			listener.run();
	}

	private static File file() {
		return Platform.getStateLocation(FrameworkUtil.getBundle(ProductTree.class)).append("product-tree.xml").toFile();
	}

	/**
	 * Saves every object that says it is to be saved.
	 */
	public static void save() {
		XMLMemento memento = XMLMemento.createWriteRoot("productTree");
		for (TreeObject object : getObjects()) {
			if (object instanceof IConditionallyPersistableElement && ((IConditionallyPersistableElement) object).isPersistable()) {
				IConditionallyPersistableElement element = (IConditionallyPersistableElement) object;
				IMemento child = memento.createChild("element");
				child.putString("factoryId", element.getFactoryId());
				element.saveState(child);
			}
		}
		try (Writer writer = new FileWriter(file())) {
			memento.save(writer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes again the objects saved at the last shutdown.
	 */
	public static void restore() {
		if (!file().exists())
			return;
		List<ConnectionSettings> saved = new ArrayList<ConnectionSettings>();
		try (Reader reader = new FileReader(file())) {
			for (IMemento child : XMLMemento.createReadRoot(reader).getChildren("element")) {
				IMemento settings = child.getChild("connectionSettings");
				if (CS_FACTORY_ID.equals(child.getString("factoryId")) && settings != null) {
					ConnectionSettingsPersistable persistable = new ConnectionSettingsPersistable();
					persistable.restoreState(settings);
					saved.add(persistable.getConnectionSettings());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (ConnectionSettings settings : saved)
			add(settings);
	}
}
