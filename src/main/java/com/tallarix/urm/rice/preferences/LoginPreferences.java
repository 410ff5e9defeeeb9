/*
 * Keeps the login settings (user ID, password, remember mode, session timeout and data source) in
 * step with an Eclipse preference store. The constructor hooks a listener on the store and then
 * loads every value into the inherited state. That listener copies later store changes back into
 * that state. save() writes values back only where they differ and flushes a persistent store. The
 * active connection settings are kept apart, in an XML file under the plugin's data folder.
 */
package com.tallarix.urm.rice.preferences;

import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.XMLMemento;

public class LoginPreferences extends AbstractLoginPreferences {
	
	/**
	 * Store that is read, written and listened to; the same instance must be used in dispose to
	 * detach the listener.
	 */
	private IPreferenceStore store;

	/** Property listener that updates the login preferences if the public preferences are updated. */
	private IPropertyChangeListener propListener = new IPropertyChangeListener() {
		// Mirrors store changes into the inherited fields; putValue calls do not notify it, only
		// setValue, and a timeout whose new value is not an Integer is ignored.
		public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
			if ("urm.memory.username".equals(event.getProperty())) {
				setUserID(event.getNewValue().toString());
			} else if ("urm.memory.password".equals(event.getProperty())) {
				setPassword(event.getNewValue().toString());
			} else if ("urm.timeout.seconds".equals(event.getProperty()) && event.getNewValue() instanceof Integer) {
				setTimeoutValue(AbstractLoginPreferences.TimeoutValue.getClosestTimeout((Integer)event.getNewValue()));
			} else if ("urm.memory.rememberstate".equals(event.getProperty())) {
				setRememberType(event.getNewValue().toString());
			}
		}
	};

	public LoginPreferences(IPreferenceStore store) {
		this.store = store;
		// Registered before the first load so no later change to the store is missed.
		this.store.addPropertyChangeListener(propListener);
		reloadFromPreferences();
	}

	/**
	 * Reload the Login Preferences from the preference store
	 */
	public void reloadFromPreferences() {
		// Resets to defaults first, so the values read below build on a known state.
		reloadDefaults();

		setUserID(store.getString("urm.memory.username"));
		setPassword(store.getString("urm.memory.password"));

		String rememberState = store.getString("urm.memory.rememberstate");
		if ("auto".equals(rememberState)) {
			setRememberType("auto");
		} else if ("nothing".equals(rememberState)) {
			setRememberType("nothing");
		} else {
			// Any stored value other than "auto" or "nothing", such as an empty or unknown string,
			// falls back to "remember".
			setRememberType("remember");
			// loading from preferences, in case the preference file is invalid
		}

		// getInt yields 0 when the key has no value or default, which getClosestTimeout then maps.
		setTimeoutValue(AbstractLoginPreferences.TimeoutValue.getClosestTimeout(store.getInt("urm.timeout.seconds")));

		setDataSource(store.getString("urm.datasource"));
	}
	
	/** 
	 * Save the Login Preferences to preference file (the store).
	 * The password is not saved: the plain store leaves it to the secure one.
	 */
	@Override
	public void save() {
		if (isRememberNothing()) {
			// Clears the stored values only on the change into "nothing"; if the store already
			// says "nothing", nothing is written.
			if (!"nothing".equals(store.getString("urm.memory.rememberstate"))) {
				// putValue sends no change event, so the in-memory fields stay as they are.
				store.putValue("urm.memory.rememberstate", "nothing");
				store.putValue("urm.memory.username",  "");
				store.putValue("urm.memory.password", "");
				store.putValue("urm.datasource", "");
			}
		} else {
			String userID = getUserID();
			if (userID == null)
				userID = "";
			if (!userID.equals(store.getString("urm.memory.username")))
				store.putValue("urm.memory.username", userID);

			if (!getDataSource().equals(store.getString("urm.datasource")))
				store.putValue("urm.datasource", getDataSource());

			if (isAutoLogin()) {
				// The plain preference file keeps no password.
				store.putValue("urm.memory.password", "");

				if (!"auto".equals(store.getString("urm.memory.rememberstate")))
					store.putValue("urm.memory.rememberstate", "auto");
			} else {
				if (!"".equals(store.getString("urm.memory.password")))
					store.putValue("urm.memory.password", "");

				// setValue fires the listener, which sets the remember type to this same value.
				if (!"remember".equals(store.getString("urm.memory.rememberstate")))
					store.setValue("urm.memory.rememberstate", "remember");
			}
		}

		// Written only when it differs; setValue again lets the listener re-derive the timeout
		// from the stored number.
		if (getTimeout().getValue() != store.getInt("urm.timeout.seconds")) {
			store.setValue("urm.timeout.seconds", getTimeout().getValue());
		}
		// Flushes to disk only if something changed and the store can persist; an IOException is
		// printed, not thrown.
		if (this.store.needsSaving() && this.store instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore)this.store).save();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the settings file is absent or any read or parse step throws; the stream
	 * is closed on both paths.
	 */
	public IDataSourceProvider restoreDataSourceProvier() {
		InputStream stream = null;
		try {
			stream = IOUtils.openInputStreamSafeGlobalPlugin("urm-data/active-store-info.xml",  URMActivator.getDefault());
			if (stream == null)
				return null;
			XMLMemento xmlMemento = XMLMemento.createReadRoot(new InputStreamReader(stream));
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
			csp.restoreState(xmlMemento);
			stream.close();
			return CSDataSourceProvider.getDataSourceProvider(csp.getConnectionSettings());
		} catch(Exception ex) {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex2) {
				}
			}
			System.err.println("Unable to restore settings");
			return null;
		}
	}
	
	public void saveDataSourceProvider(IDataSourceProvider provider) {
		// Providers of any other type are ignored and nothing is written.
		if (provider instanceof CSDataSourceProvider) {
			CSDataSourceProvider dsp = (CSDataSourceProvider)provider;
			XMLMemento xmlMemento = XMLMemento.createWriteRoot("ConnectionSettings");
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(dsp.getConnectionSettings());
			csp.saveState(xmlMemento);
			OutputStream os = null;
			try {
				IFileStore fs = IOUtils.getGlobalPluginFileStore("urm-data", URMActivator.getDefault());
				// Creates the data folder before the file inside it is opened for writing.
				fs.mkdir(0, null);
				os = IOUtils.openOutputStreamSafeGlobalPlugin("urm-data/active-store-info.xml",  URMActivator.getDefault());
				xmlMemento.save(new OutputStreamWriter(os));
				os.close();
			} catch(Exception ex) {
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

	@Override
	public void dispose() {
		// Detaches this listener before the superclass disposes of the shared state.
		store.removePropertyChangeListener(propListener);
		super.dispose();
	}

	/**
	 * Overrides isSecure method to specify the Login Preferences aren't secure.
	 * 
	 * @return false.
	 */
	@Override
	public boolean isSecure() {
		// This store keeps login values in plain preferences.
		return false;
	}
}
