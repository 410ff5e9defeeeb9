package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IUserSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IWorkbench;

/**
 * The start of the URM core, a Declarative Services component (OSGI-INF/permissions-service.xml).
 * Once the helper service is there it creates the one permissions service, makes the saved data
 * source the active one and hands the service to the helper, to every consumer and to every user
 * listener. Once the workbench runs it signs in automatically when the login preferences say so,
 * and otherwise asks the helper to prompt.
 */
public class PermissionsServiceComponent {

	private IURMServiceHelper helper;
	private DefaultPermissionsService service;
	private List<IPermissionsServiceConsumer> consumers = new ArrayList<IPermissionsServiceConsumer>();
	private List<IUserListener> listeners = new ArrayList<IUserListener>();
	/** The workbench, once its first window is open. */
	private IWorkbench workbench;

	/**
	 * Binds the helper.
	 * @param helper the helper service
	 */
	public void setServiceHelper(IURMServiceHelper helper) {
		this.helper = helper;
	}

	/**
	 * Unbinds the helper.
	 * @param helper the helper service
	 */
	public void unsetServiceHelper(IURMServiceHelper helper) {
		this.helper = null;
	}

	/**
	 * Creates the permissions service and hands it out.
	 */
	public synchronized void activate() {
		service = new DefaultPermissionsService(helper);
		IDataSourceProvider saved = helper.getLoginPreferences().restoreDataSourceProvier();
		if (saved != null)
			service.setActiveSource(saved.getSourceID(), false);
		helper.setPermissionsService(service);
		for (IUserListener listener : listeners)
			service.addUserListener(listener);
		for (IPermissionsServiceConsumer consumer : consumers)
			service.addPermissionsServiceConsumer(consumer);
		if (workbench != null)
			workbench.getDisplay().asyncExec(this::signIn);
	}

	/**
	 * Takes the permissions service back from its consumers and stops it.
	 */
	public synchronized void deactivate() {
		for (IPermissionsServiceConsumer consumer : consumers)
			service.removePermissionsServiceConsumer(consumer);
		service.dispose();
		service = null;
	}

	/**
	 * Binds a consumer.
	 * @param consumer the consumer service
	 */
	public synchronized void addConsumer(IPermissionsServiceConsumer consumer) {
		consumers.add(consumer);
		if (service != null)
			service.addPermissionsServiceConsumer(consumer);
	}

	/**
	 * Unbinds a consumer.
	 * @param consumer the consumer service
	 */
	public synchronized void removeConsumer(IPermissionsServiceConsumer consumer) {
		consumers.remove(consumer);
		if (service != null)
			service.removePermissionsServiceConsumer(consumer);
	}

	/**
	 * Binds a user listener.
	 * @param listener the listener service
	 */
	public synchronized void addUserListener(IUserListener listener) {
		listeners.add(listener);
		if (service != null)
			service.addUserListener(listener);
	}

	/**
	 * Unbinds a user listener.
	 * @param listener the listener service
	 */
	public synchronized void removeUserListener(IUserListener listener) {
		listeners.remove(listener);
		if (service != null)
			service.removeUserListener(listener);
	}

	/**
	 * Binds the workbench, registered once its first window is open.
	 * @param workbench the workbench service
	 */
	public synchronized void setWorkbench(IWorkbench workbench) {
		this.workbench = workbench;
		if (service != null)
			workbench.getDisplay().asyncExec(this::signIn);
	}

	/**
	 * Unbinds the workbench.
	 * @param workbench the workbench service
	 */
	public synchronized void unsetWorkbench(IWorkbench workbench) {
		this.workbench = null;
	}

	/**
	 * Makes the first known source active when none is, then signs in with the remembered user
	 * ID and password when the login preferences say "auto", else asks the helper to prompt.
	 */
	private synchronized void signIn() {
		if (service == null)
			return;
		IDataSourceProvider[] sources = service.getSources();
		if (service.getActiveSource() == null && sources.length > 0)
			service.setActiveSource(sources[0].getSourceID(), true);
		AbstractLoginPreferences prefs = helper.getLoginPreferences();
		IUserSource userSource = service.getUserSource();
		if (prefs.isAutoLogin() && prefs.getPassword() != null && userSource != null && !service.isDataSourceProviderOfflineDefault()) {
			IUser user = userSource.getLoginResponse(prefs.getUserID(), prefs.getPassword()).getUser();
			if (user != null && user.isActive()) {
				service.setActiveUser(user);
				return;
			}
		}
		service.promptForSignIn(false);
	}
}
