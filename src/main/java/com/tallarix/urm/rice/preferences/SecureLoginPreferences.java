/*
 * Keeps the login settings in an Equinox secure preferences node, with the user ID and password
 * encrypted and the remember state, data source and timeout stored plain. The constructor
 * registers propListener on this object's own PropertyChangeSupport and loads every value from the
 * store. save() writes only values that differ from what is stored and fires an event for each
 * write, and propListener then copies the event's new value back through the setters. The active
 * data source's connection settings are kept separately as an XML file in the global plugin
 * directory, read by restoreDataSourceProvier() and written by saveDataSourceProvider().
 */
package com.tallarix.urm.rice.preferences;

import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.ui.XMLMemento;

/**
 * Secure version of the login preferences. This uses an the secure Eclipse
 * preference store to save the login preferences (including the user name
 * and password).
 */
public class SecureLoginPreferences extends AbstractLoginPreferences {

	/** The preference store that holds the session's information */
	private ISecurePreferences store;

	/**
	 * Its only listener is propListener, so events fired in save() reach only this object's own
	 * setters.
	 */
	private PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

	/** The listener for changes in the secure store */
	private PropertyChangeListener propListener = new PropertyChangeListener() {
		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Each key maps to one setter, and a null new value clears the field or, for the
			// remember state, falls back to nothing; keys without a branch, such as
			// urm.datasource, are ignored.
			if ("urm.memory.username".equals(event.getPropertyName())) {
				if (event.getNewValue() == null) {
					setUserID(null);
				} else {
					setUserID(event.getNewValue().toString());
				}
			} else if ("urm.memory.password".equals(event.getPropertyName())) {
				if (event.getNewValue() == null) {
					setPassword(null);
				} else {
					setPassword(event.getNewValue().toString());
				}
			} else if ("urm.timeout.seconds".equals(event.getPropertyName())) {
				if (event.getNewValue() instanceof Integer) {
					// Non-Integer values are ignored, and an Integer is converted by
					// getClosestTimeout before being set.
					setTimeoutValue(TimeoutValue.getClosestTimeout(((Integer) event.getNewValue()).intValue()));
				}
			} else if ("urm.memory.rememberstate".equals(event.getPropertyName())) {
				if (event.getNewValue() == null) {
					setRememberType("nothing");
				} else {
					setRememberType(event.getNewValue().toString());
				}
			}
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param store the preference store the settings are stored in
	 */
	public SecureLoginPreferences(ISecurePreferences store) {
		this.store = store;

		propSupport.addPropertyChangeListener(propListener);

		reloadFromPreferences();
	}

	/**
	 * Loads in the values from the store (overwriting the current values).
	 */
	public void reloadFromPreferences() {
		try {
			// Defaults come first, so if a StorageException stops loading part way, the fields not
			// yet read keep their default values.
			reloadDefaults();

			setUserID(store.get("urm.memory.username", null));
			setPassword(store.get("urm.memory.password", null));

			// A missing or unrecognised state falls back to remember, e.g. null or "other" both
			// give remember.
			String rememberState = store.get("urm.memory.rememberstate", null);
			if ("auto".equals(rememberState)) {
				setRememberType("auto");
			} else if ("nothing".equals(rememberState)) {
				setRememberType("nothing");
			} else {
				setRememberType("remember");
			}

			setTimeoutValue(TimeoutValue.getClosestTimeout(store.getInt("urm.timeout.seconds", 0)));

			setDataSource(store.get("urm.datasource", null));

		} catch (StorageException se) {
		}
	}

	/**
	 * @see com.tallarix.urm.core.impl.service.AbstractLoginPreferences#save()
	 */
	@Override
	public void save() {
		try {
			// Switching to nothing writes only once: if the store already says nothing, the stored
			// user ID, password and data source are left as they are.
			if (isRememberNothing()) {
				if (!"nothing"
						.equals(store.get("urm.memory.rememberstate", null))) {
					// The third argument of put is the encrypt flag: user ID and password are
					// encrypted, remember state and data source are not.
					store.put("urm.memory.rememberstate", "nothing", false);
					propSupport.firePropertyChange("urm.memory.rememberstate", getRememberType(),
							store.get("urm.memory.rememberstate", null));

					// Clearing writes empty strings; e.g. an in-memory ID "jdoe" against the
					// stored "" fires an event, and propListener sets the ID to empty.
					store.put("urm.memory.username", "", true); //$NON-NLS-1$
					propSupport.firePropertyChange("urm.memory.username", getUserID(),
							store.get("urm.memory.username", null));

					store.put("urm.memory.password", "", true); //$NON-NLS-1$
					propSupport.firePropertyChange("urm.memory.password", getPassword(),
							store.get("urm.memory.password", null));

					store.put("urm.datasource", "", false); //$NON-NLS-1$
					propSupport.firePropertyChange("urm.datasource", getDataSource(),
							store.get("urm.datasource", null));
				}
			} else {
				String userID = getUserID();
				// A null ID is stored as ""; since the old value passed is still null, the event
				// fires and propListener sets the in-memory ID to "" as well.
				if (userID == null) {
					userID = ""; //$NON-NLS-1$
				}
				if (!userID.equals(store.get("urm.memory.username", null))) {
					store.put("urm.memory.username", userID, true);
					propSupport.firePropertyChange("urm.memory.username", getUserID(),
							store.get("urm.memory.username", null));
				}

				if (!getDataSource().equals(store.get("urm.datasource", null))) {
					store.put("urm.datasource", getDataSource(), false);
					propSupport.firePropertyChange("urm.datasource", getDataSource(),
							store.get("urm.datasource", null));
				}

				// In auto mode the password is written, encrypted, on every save; otherwise a
				// non-empty stored password is cleared and the state becomes remember.
				if (isAutoLogin()) {
					String lastPassword = getPassword();
					if ((lastPassword != null)
							&& !lastPassword.equals(store.get("urm.memory.password", null))) {
					}
					store.put("urm.memory.password", getPassword(), true);
					propSupport.firePropertyChange("urm.memory.password", getPassword(),
							store.get("urm.memory.password", null));

					if (!"auto"
							.equals(store.get("urm.memory.rememberstate", null))) {
						store.put("urm.memory.rememberstate", "auto", false);
						propSupport.firePropertyChange("urm.memory.rememberstate", getRememberType(),
								store.get("urm.memory.rememberstate", null));
					}
				} else {
					if (!"".equals(store.get("urm.memory.password", null))) { //$NON-NLS-1$
						store.put("urm.memory.password", "", true); //$NON-NLS-1$
						propSupport.firePropertyChange("urm.memory.password", getPassword(),
								store.get("urm.memory.password", null));
					}
					if (!"remember"
							.equals(store.get("urm.memory.rememberstate", null))) {
						store.put("urm.memory.rememberstate", "remember", false);
						propSupport.firePropertyChange("urm.memory.rememberstate", getRememberType(),
								store.get("urm.memory.rememberstate", null));
					}
				}
			}

			// Compared as ints, and a missing stored timeout reads as 0, so any other value is
			// written.
			if (getTimeout().getValue() != store.getInt("urm.timeout.seconds", 0)) {
				store.putInt("urm.timeout.seconds", getTimeout().getValue(), false);
				propSupport.firePropertyChange("urm.timeout.seconds", getTimeout().getValue(),
						store.getInt("urm.timeout.seconds", 0));
			}

			// Pushes all puts to persistent storage; storage and I/O errors from any step are
			// caught here and not rethrown.
			store.flush();
		} catch (StorageException ex) {
		} catch (IOException e) {
		}
	}

	/**
	 * @see com.tallarix.urm.core.impl.service.AbstractLoginPreferences#isSecure()
	 * 
	 * @return <code>true</code>
	 */
	@Override
	public boolean isSecure() {
		return true;
	}

	/**
	 * Restores the data source provider saved in the global plugin directory
	 * 
	 * @return the data source provider or <code>null</code> if it can't be
	 *         read
	 */
	public IDataSourceProvider restoreDataSourceProvier() {
		InputStream stream = null;
		try {
			// Opens urm-data/active-store-info.xml in the global plugin directory; a null stream
			// means there is nothing to restore.
			stream = IOUtils.openInputStreamSafeGlobalPlugin("urm-data/active-store-info.xml", URMActivator.getDefault()); //$NON-NLS-1$

			if (stream == null) {
				return null;
			}

			XMLMemento xmlMemento = XMLMemento.createReadRoot(new InputStreamReader(stream));
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
			// Rebuilds the connection settings from the memento, and the provider is then looked
			// up from them through CSDataSourceProvider.
			csp.restoreState(xmlMemento);
			stream.close();

			return CSDataSourceProvider.getDataSourceProvider(csp.getConnectionSettings());
		} catch (Exception ex) {
			// Any failure in opening, parsing or lookup closes the stream if open, prints a
			// message to standard error and ends in a null return.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex2) {
				}
			}
			System.err.println("Unable to restore settings"); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * Saves the given data source provider to the global plugin directory for
	 * this plugin.
	 * 
	 * @param provider the provider to save
	 */
	public void saveDataSourceProvider(IDataSourceProvider provider) {
		// Only CSDataSourceProvider instances have connection settings to write; any other
		// provider, or null, is ignored.
		if (provider instanceof CSDataSourceProvider) {
			CSDataSourceProvider dsp = (CSDataSourceProvider) provider;

			XMLMemento xmlMemento = XMLMemento.createWriteRoot("ConnectionSettings"); //$NON-NLS-1$
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(dsp.getConnectionSettings());
			csp.saveState(xmlMemento);

			OutputStream os = null;
			try {
				IFileStore fs = IOUtils.getGlobalPluginFileStore("urm-data", URMActivator.getDefault()); //$NON-NLS-1$
				fs.mkdir(0, null);
				os = IOUtils.openOutputStreamSafeGlobalPlugin("urm-data/active-store-info.xml", URMActivator.getDefault()); //$NON-NLS-1$

				xmlMemento.save(new OutputStreamWriter(os));
				os.close();
			} catch (Exception ex) {
				// On failure the stream is closed if it was opened and the stack trace is printed;
				// nothing is rethrown.
				if (os != null) {
					try {
						os.close();
					} catch (Exception ex2) {
					}
				}

				ex.printStackTrace();
			}
		}
	}

	/**
	 * @see com.tallarix.urm.core.impl.service.AbstractLoginPreferences#dispose()
	 */
	@Override
	public void dispose() {
		propSupport.removePropertyChangeListener(propListener);
		super.dispose();
	}
}
