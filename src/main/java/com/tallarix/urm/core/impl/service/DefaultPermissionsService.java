package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.AbstractPermissionsServiceWithTimeout;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.permission.IUserListenerWithTimeout;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IUserSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The permissions service: the active data source, the signed-in user, the session timeout and
 * the listeners and consumers told of their changes.
 */
public class DefaultPermissionsService extends AbstractPermissionsServiceWithTimeout implements IMultipleSourceService {

	private IURMServiceHelper helper;
	private AbstractLoginPreferences loginPrefs;
	private List<IUserListener> userListeners = new CopyOnWriteArrayList<IUserListener>();
	private List<IPermissionsServiceConsumer> consumers = new CopyOnWriteArrayList<IPermissionsServiceConsumer>();
	private volatile IDataSourceProvider activeSource;
	private volatile IUser activeUser;
	private volatile boolean defaultUser = true;
	private volatile boolean signinAttempted = false;

	/**
	 * Constructor.
	 * @param helper the helper that holds the login preferences and prompts for sign-in
	 */
	public DefaultPermissionsService(IURMServiceHelper helper) {
		this.helper = helper;
		this.loginPrefs = helper.getLoginPreferences();
	}

	/**
	 * Hands this service to a consumer, and again whenever the active source changes.
	 * @param consumer the consumer
	 */
	public void addPermissionsServiceConsumer(IPermissionsServiceConsumer consumer) {
		consumers.add(consumer);
		consumer.setPermissionsService(this);
	}

	/**
	 * Takes this service back from a consumer.
	 * @param consumer the consumer
	 */
	public void removePermissionsServiceConsumer(IPermissionsServiceConsumer consumer) {
		if (consumers.remove(consumer))
			consumer.unsetPermissionsService(this);
	}

	@Override
	public void addUserListener(IUserListener listener) {
		if (!userListeners.contains(listener))
			userListeners.add(listener);
	}

	@Override
	public void removeUserListener(IUserListener listener) {
		userListeners.remove(listener);
	}

	@Override
	public IDataSourceProvider[] getSources() {
		return CSDataSourceProvider.getOpenProviders();
	}

	@Override
	public IDataSourceProvider getActiveSource() {
		return activeSource;
	}

	@Override
	public boolean setActiveSource(String sourceID) {
		return setActiveSource(sourceID, true);
	}

	/**
	 * Makes a source the active one; a change of source brings back its default user.
	 * @param sourceID the source's ID
	 * @param notifyConsumers true to hand the service to its consumers again when the source changes
	 * @return false when the source is unknown or unavailable, which leaves the active one
	 */
	public synchronized boolean setActiveSource(String sourceID, boolean notifyConsumers) {
		IDataSourceProvider source = null;
		for (IDataSourceProvider candidate : getSources()) {
			if (candidate.getSourceID().equals(sourceID))
				source = candidate;
		}
		if (source == null || !source.isAvailable())
			return false;
		if (!source.equals(activeSource)) {
			activeSource = source;
			setActiveUser(null);
			if (notifyConsumers) {
				for (IPermissionsServiceConsumer consumer : consumers)
					consumer.setPermissionsService(this);
			}
		}
		return true;
	}

	/**
	 * @return the user source of the active source, or null
	 */
	public IUserSource getUserSource() {
		IDataSourceProvider source = activeSource;
		return source == null ? null : source.getUserSource();
	}

	/**
	 * Makes a user the active one and tells the user listeners. A signed-in user's ID is kept by
	 * the login preferences when they remember the user ID.
	 * @param user the user signed in, or null for the active source's default user
	 */
	public synchronized void setActiveUser(IUser user) {
		if (user == null) {
			IUserSource userSource = getUserSource();
			activeUser = userSource == null ? null : userSource.createDefaultUser(activeSource.getPermissionSource());
			defaultUser = true;
		} else {
			activeUser = user;
			defaultUser = false;
			if (loginPrefs.isRememberUserID()) {
				loginPrefs.setUserID(user.getHolderID());
				loginPrefs.save();
			}
		}
		pingActiveUser();
		for (IUserListener listener : userListeners)
			listener.userChanged(this, activeUser);
	}

	@Override
	protected synchronized void fireTimeoutPassed() {
		for (IUserListener listener : userListeners) {
			if (listener instanceof IUserListenerWithTimeout)
				listener.userChanged(this, activeUser);
		}
	}

	@Override
	public IUser getActiveUser() {
		return activeUser;
	}

	@Override
	public String getActiveUserID() {
		IUser user = activeUser;
		return defaultUser || user == null ? null : user.getHolderID();
	}

	@Override
	public boolean isDefaultUser() {
		return defaultUser;
	}

	@Override
	public void signOut(boolean userRequested) {
		if (!userRequested)
			System.out.println("URM: the session of " + getActiveUserID() + " timed out");
		setActiveUser(null);
	}

	@Override
	public void promptForSignIn(boolean force) {
		helper.promptForSignIn(force, false);
	}

	@Override
	public boolean changePassword(String userID, String oldPassword, String newPassword) {
		IUserSource userSource = getUserSource();
		IUser user = userSource == null ? null : userSource.getUser(userID, oldPassword, null);
		return user != null && userSource.updateUserPassword(user, oldPassword, newPassword, null);
	}

	@Override
	public IUser getUser(String userID, String password) {
		IUserSource userSource = getUserSource();
		return userSource == null ? null : userSource.getUser(userID, password, null);
	}

	@Override
	public boolean isSystemInitialised() {
		IUserSource userSource = getUserSource();
		return !isDataSourceProviderOfflineDefault() && userSource != null && userSource.getUsers(null).length > 0;
	}

	/**
	 * @return true while there is no active source or it is unavailable
	 */
	public boolean isDataSourceProviderOfflineDefault() {
		IDataSourceProvider source = activeSource;
		return source == null || !source.isAvailable();
	}

	/**
	 * @return true once the user has been asked to sign in
	 */
	public boolean isSigninAttempted() {
		return signinAttempted;
	}

	/**
	 * @param signinAttempted true once the user has been asked to sign in
	 */
	public void setSigninAttempted(boolean signinAttempted) {
		this.signinAttempted = signinAttempted;
	}

	/**
	 * @return the last user who signed in, as far as the login preferences keep it, or null
	 */
	public String getLastUsername() {
		return loginPrefs.isRememberNothing() ? null : loginPrefs.getUserID();
	}

	@Override
	public long getTotalTimeout() {
		return loginPrefs.getTimeoutMillis();
	}
}
