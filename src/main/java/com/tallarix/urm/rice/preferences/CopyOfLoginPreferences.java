package com.tallarix.urm.rice.preferences;

import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.XMLMemento;

public class CopyOfLoginPreferences {
	
	public static final String PERM_LAST_USERNAME = "urm.memory.username";
	public static final String PERM_LAST_PASSWORD = "urm.memory.password";
	public static final String PERM_REMEMBER_STATE = "urm.memory.rememberstate";
	public static final String PERM_TIMEOUT_IN_SECONDS = "urm.timeout.seconds";
	public static final String PERM_DATA_SOURCE = "urm.datasource";
	
	public static final String REMEMBER_TYPE_AUTO_LOGIN = "auto";
	public static final String REMEMBER_TYPE_USER_ID = "remember";
	public static final String REMEMBER_TYPE_NOTHING = "nothing";

	/**
	 * A session timeout, in seconds, with a display name.
	 */
	public static class TimeoutValue {
		
		/** Various options for TimeoutValue. */
		public static final TimeoutValue[] TIMEOUT_OPTIONS = new TimeoutValue[] {
			new TimeoutValue("Unlimited", -1),
			new TimeoutValue("5 minutes", 300),
			new TimeoutValue("10 minutes", 600),
			new TimeoutValue("20 minutes", 1200),
			new TimeoutValue("30 minutes", 1800),
			new TimeoutValue("1 hour", 3600),
			new TimeoutValue("5 hours", 60*60*5),
			new TimeoutValue("8 hours", 60*60*8),
			new TimeoutValue("1 Day", 60*60*24)};

		/** The default timeout value. */
		public static final TimeoutValue DEFAULT_TIMEOUT = TIMEOUT_OPTIONS[3];
		
		/**
		 * Returns the closest timeout value.
		 * @param timeout - the timeout value to compare to.
		 * @return the matching option, a new value for an unlisted timeout, the default: TIMEOUT_OPTIONS[3] for 0, or TIMEOUT_OPTIONS[0] for a negative timeout.
		 */
		public static TimeoutValue getClosestTimeout(int timeout){
			if (timeout < 0){
				return TIMEOUT_OPTIONS[0];
			} else if (timeout == 0){
				return DEFAULT_TIMEOUT;
			}
			for(TimeoutValue value: TIMEOUT_OPTIONS){
				if(value.getValue() == timeout){
					return value;
				}
			}
			return new TimeoutValue(timeout);
		}

		/** The value of this timeout value. */
		private int value;
		/** the name of this timeout value. */
		private String name;

		/** 
		 * Constructor.
		 * @param value - the new timeout.
		 */
		public TimeoutValue(int value) {
			this.name= value + " seconds";
			this.value = value;
		}

		/** 
		 * Constructor.
		 * @param name - the new name.
		 * @param value - the new timeout.
		 */
		public TimeoutValue(String name, int value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Returns the timeout.
		 * @return -1 to represent unlimited 
		 */
		public int getValue() {
			return value;
		}
		/**
		 * Sets the timeout.
		 * @param value - the new timeout.
		 */
		public void setValue(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the name.
		 * @return the name.
		 */
		public String getName() {
			return name;
		}
		/**
		 * Sets the name. 
		 * @param name - the new name.
		 */
		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TimeoutValue) {
				// compare values instead of names
				if (getValue() == ((TimeoutValue) obj).getValue())
					return true;
				else
					return false;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return value;
		}
	}

	/** The preference store. */
	private IPreferenceStore store;
	/** A boolean to verify whether the LoginPreferences is disposed. */
	private boolean disposed = false;

	/** User ID of the session. */
	private String userID;
	/** Password belonging to the userID. */
	private String password;
	/**
	 * The remember state:
	 * <br>
	 * Either 
	 * <br>
	 * REMEMBER_TYPE_AUTO_LOGIN,
	 * <br>
	 * REMEMBER_TYPE_USER_ID,
	 * <br>
	 * REMEMBER_TYPE_NOTHING
	 */
	private String rememberType;
	/** The timeout in Seconds.*/
	private TimeoutValue timeoutValue;
	private String dataSource;

	/** Property listener that updates the login preferences if the public preferences are updated. */
	private IPropertyChangeListener propListener = new IPropertyChangeListener() {
		public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
			if (PERM_LAST_USERNAME.equals(event.getProperty())) {
				userID = event.getNewValue().toString();
			} else if (PERM_LAST_PASSWORD.equals(event.getProperty())) {
				password = event.getNewValue().toString();
			} else if (PERM_TIMEOUT_IN_SECONDS.equals(event.getProperty()) && event.getNewValue() instanceof Integer) {
				timeoutValue = TimeoutValue.getClosestTimeout((Integer)event.getNewValue());
			} else if (PERM_REMEMBER_STATE.equals(event.getProperty())) {
				rememberType = event.getNewValue().toString();
			}
		}
	};

	public CopyOfLoginPreferences(IPreferenceStore store) {
		this.store = store;
		this.store.addPropertyChangeListener(propListener);
		reloadFromPreferences();
	}
	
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
		if (provider instanceof CSDataSourceProvider) {
			CSDataSourceProvider dsp = (CSDataSourceProvider)provider;
			XMLMemento xmlMemento = XMLMemento.createWriteRoot("ConnectionSettings");
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(dsp.getConnectionSettings());
			csp.saveState(xmlMemento);
			OutputStream os = null;
			try {
				IFileStore fs = IOUtils.getGlobalPluginFileStore("urm-data", URMActivator.getDefault());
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

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		store.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		store.removePropertyChangeListener(listener); 
	}

	/**
	 * Returns a boolean to tell if the Login Preferences is disposed
	 * @return disposed
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Disposes the Login Preferences
	 */
	public void dispose() {
		disposed = true;
		store.removePropertyChangeListener(propListener);
	}

	/**
	 * Reload the Login Preferences from the preference store
	 */
	public void reloadFromPreferences() {
		reloadDefaults();

		userID = store.getString(PERM_LAST_USERNAME);
		password = store.getString(PERM_LAST_PASSWORD);

		String rememberState = store.getString(PERM_REMEMBER_STATE);
		if (REMEMBER_TYPE_AUTO_LOGIN.equals(rememberState)) {
			rememberType = REMEMBER_TYPE_AUTO_LOGIN;
		} else if (REMEMBER_TYPE_NOTHING.equals(rememberState)) {
			rememberType = REMEMBER_TYPE_NOTHING;
		} else {
			rememberType = REMEMBER_TYPE_USER_ID;
			// loading from preferences, in case the preference file is invalid
		}

		timeoutValue = TimeoutValue.getClosestTimeout(store.getInt(PERM_TIMEOUT_IN_SECONDS));

		dataSource = store.getString(PERM_DATA_SOURCE);
	}
	
	/** 
	 * Save the Login Preferences to preference file (the store).
	 * The password is not saved: the plain store leaves it to the secure one.
	 */
	public void saveToPreferences() {
		if (isRememberNothing()) {
			if (!REMEMBER_TYPE_NOTHING.equals(store.getString(PERM_REMEMBER_STATE))) {
				store.setValue(PERM_REMEMBER_STATE, REMEMBER_TYPE_NOTHING);
				store.setValue(PERM_LAST_USERNAME, "");
				store.setValue(PERM_LAST_PASSWORD, "");
				store.setValue(PERM_DATA_SOURCE, "");
			}
		} else {
			String userID = getUserID();
			if (userID == null)
				userID = "";
			if (!userID.equals(store.getString(PERM_LAST_USERNAME)))
				store.putValue(PERM_LAST_USERNAME, userID);

			if (!dataSource.equals(store.getString(PERM_DATA_SOURCE)))
				store.putValue(PERM_DATA_SOURCE, getDataSource());

			if (isAutoLogin()) {
				// The plain preference file keeps no password.
				store.putValue(PERM_LAST_PASSWORD, "");

				if (!REMEMBER_TYPE_AUTO_LOGIN.equals(store.getString(PERM_REMEMBER_STATE)))
					store.setValue(PERM_REMEMBER_STATE, REMEMBER_TYPE_AUTO_LOGIN);
			} else {
				if (!"".equals(store.getString(PERM_LAST_PASSWORD)))
					store.putValue(PERM_LAST_PASSWORD, "");

				if (!REMEMBER_TYPE_USER_ID.equals(store.getString(PERM_REMEMBER_STATE)))
					store.setValue(PERM_REMEMBER_STATE, REMEMBER_TYPE_USER_ID);
			}
		}

		if (timeoutValue.getValue() != store.getInt(PERM_TIMEOUT_IN_SECONDS)) {
			store.setValue(PERM_TIMEOUT_IN_SECONDS, timeoutValue.getValue());
		}
	}

	/** Reloads the default settings. */
	public void reloadDefaults() {
		userID = null;
		password = null;
		rememberType = REMEMBER_TYPE_USER_ID;
		timeoutValue = TimeoutValue.DEFAULT_TIMEOUT;
	}

	/**
	 * Returns the timeout value settings.
	 * @return the current timeout, or the default timeout if none is set
	 */
	public TimeoutValue getTimeout() {
		if (timeoutValue == null)
			return TimeoutValue.DEFAULT_TIMEOUT;
		return timeoutValue;
	}
	/**
	 * Returns the timeout in milliseconds.
	 * @return the timeout value times 1000.
	 */
	public long getTimeoutMillis() {
		long resultMillis = getTimeout().getValue() * 1000;
		if (resultMillis > 0)
			return resultMillis;
		return -1;
	}
	/**
	 * Returns whether timeout is unlimited or not.
	 * @return true if the timeout is unlimited and false if it's not.
	 */
	public boolean isUnlimitedTimeout() {
		if (getTimeoutMillis() < 0)
			return true;
		return false;
	}

	/**
	 * Returns whether REMEMBER_TYPE_AUTO_LOGIN is true or not.
	 * @return true if that REMEMBER_TYPE_AUTO_LOGIN is, false otherwise.
	 */
	public boolean isAutoLogin() {
		return REMEMBER_TYPE_AUTO_LOGIN.equals(rememberType);
	}

	/**
	 * Returns whether REMEMBER_TYPE_USER_ID is true or not.
	 * @return true if that REMEMBER_TYPE_USER_ID is, false otherwise.
	 */
	public boolean isRememberUserID() {
		if (!isAutoLogin() && !isRememberNothing())
			return true;
		return false;
	}
	
	/**
	 * Returns whether REMEMBER_TYPE_NOTHING is true or not.
	 * @return true if that REMEMBER_TYPE_NOTHING is, false otherwise.
	 */
	public boolean isRememberNothing() {
		return REMEMBER_TYPE_NOTHING.equals(rememberType);
	}

	/** 
	 * Returns the userID.
	 * @return userID - the user id.
	 */
	public String getUserID() {
		return userID;
	}
	/** 
	 * Sets the userID.
	 * @param userID - the new user id.
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 
	 * Returns the password.
	 * @return password - the password.
	 */
	
	public String getPassword() {
		return password;
	}

	
	/** 
	 * Sets the password.
	 * @param password - the new password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/** 
	 * Returns the rememberType.
	 * @return rememberType - the rememberType type
	 */
	
	public String getRememberType() {
		return rememberType;
	}

	/** 
	 * Sets the rememberType.
	 * @param rememberType - the new rememberType type.
	 */
	public void setRememberType(String rememberType) {
		this.rememberType = rememberType;
	}

	/** 
	 * Sets the timeoutValue to the parameter given.
	 * @param timeoutValue - the time out value to be updated.
	 */
	public void setTimeoutValue(TimeoutValue timeoutValue) {
		this.timeoutValue = timeoutValue;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(IDataSourceProvider provider) {
		this.dataSource = provider.getSourceID();
		saveDataSourceProvider(provider);
	}
}
