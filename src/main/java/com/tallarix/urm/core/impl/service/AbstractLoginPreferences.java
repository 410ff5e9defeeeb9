package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.util.IDataSourceProvider;

/**
 * The login preferences: what is remembered of the last sign-in, the session timeout and the
 * chosen data source. Subclasses keep them in a store.
 */
public abstract class AbstractLoginPreferences {
	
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
	/** The permissions service these preferences serve. */
	private DefaultPermissionsService service;

	/** 
	 * Saves the preferences to their store.
	 */
	public abstract void save();

	/**
	 * Returns whether the store is secure.
	 * @return true when the store encrypts what it keeps
	 */
	public abstract boolean isSecure();

	/**
	 * Saves the connection settings of a data source, to be restored at the next start.
	 * @param provider - the data source.
	 */
	public abstract void saveDataSourceProvider(IDataSourceProvider provider);

	/**
	 * Restores the data source saved by saveDataSourceProvider.
	 * @return the data source, or null when none was saved or it cannot be read
	 */
	public abstract IDataSourceProvider restoreDataSourceProvier();

	/**
	 * Disposes the Login Preferences
	 */
	public void dispose() {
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

	/**
	 * Returns the ID of the chosen data source.
	 * @return the ID, or "" when none is chosen
	 */
	public String getDataSource() {
		return dataSource == null ? "" : dataSource;
	}

	/**
	 * Sets the ID of the chosen data source.
	 * @param dataSource - the source's ID.
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Chooses a data source and saves its connection settings.
	 * @param provider - the data source.
	 */
	public void setDataSource(IDataSourceProvider provider) {
		this.dataSource = provider.getSourceID();
		saveDataSourceProvider(provider);
	}

	/**
	 * Returns the permissions service these preferences serve.
	 * @return the service, or null before one is set
	 */
	public DefaultPermissionsService getService() {
		return service;
	}

	/**
	 * Sets the permissions service these preferences serve.
	 * @param service - the service.
	 */
	public void setService(DefaultPermissionsService service) {
		this.service = service;
	}
}
