package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.ILoginResponse;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.rice.preferences.LoginPreferences;
import com.tallarix.urm.rice.preferences.SecureLoginPreferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Drives sign-in for the permissions service held by the login preferences. It chooses secure or
 * plain preferences and shows the login dialog on the SWT thread.
 */
public class URMServiceHelper implements IURMServiceHelper, LoginDialog.IServerChangeListener {
	
	protected static final String DISABLED_ACCOUNT_ALERT_MSG = "This account has been disabled.  Please contact your system administrator.";
	protected static final String ACCOUNT_DISABLED_TITLE = "Account Disabled";
	protected static final String MISSING_SERVER_ALERT_MSG = "Your selected server was not available.  Please try again.";
	protected static final String DATASOURCE_OFFLINE_MSG = "We cannot connect to the active datasource. Please try again.";
	protected static final String DATA_SOURCE_UNAVAILABLE_TITLE = "Data Source Unavailable";

	protected AbstractLoginPreferences loginPrefs;
	
	
	/**
	 * Uses URMActivator.getDefault(), so it must be built after the activator's start has set the
	 * shared instance.
	 */
	public URMServiceHelper()
	{

		//Get our secure preferences if there is a bundle
		if ("true".equals(System.getProperty("urm.prefs.secure")))
		{
			// Secure preferences are used only when urm.prefs.secure is "true" and the security
			// bundle is present and neither uninstalled nor stopping.
			Bundle bundle = Platform.getBundle("org.eclipse.equinox.security");
			if (bundle != null)
			{
				int state = bundle.getState();
				if (state != Bundle.UNINSTALLED && state != Bundle.STOPPING)
				{
					loginPrefs = new SecureLoginPreferences(SecurePreferencesFactory.getDefault().node("DashBoard Login Preferences"));
					if (!SecurePreferencesFactory.getDefault().nodeExists("DashBoard Login Preferences"))
						loginPrefs = null;
				}
			}
		}
		
		//Get the standard preferences if we are using them
		if (loginPrefs == null)
			loginPrefs = new LoginPreferences(URMActivator.getDefault().getPreferenceStore());
	}
	
	/**
	 * Disposes the login preferences.
	 */
	@Override
	public void dispose()
	{
		// loginPrefs is always non-null after construction.
		loginPrefs.dispose();		
	}

	
	/**
	 * Gets the login preferences.
	 *
	 * @return the login preferences
	 */
	@Override
	public AbstractLoginPreferences getLoginPreferences()
	{
		return loginPrefs;
	}
	
	
	/**
	 * Non-null while a login dialog is open or being shown again. It stops a second dialog from
	 * opening.
	 */
	protected LoginDialog dialog = null;
	/**
	 * Keeps at most one pending workbench window listener.
	 */
	protected boolean listenerPresent = false;

	@Override
	public void promptForSignIn(final boolean force, final boolean block)
	{
		DefaultPermissionsService service = loginPrefs.getService();
		
		if (!PlatformUI.isWorkbenchRunning())
			return;

		//Check to see if we are in the UI thread.  If we are not, create
		//a new thread block or not block with Runnables.
		if (Display.getCurrent() == null)
		{
			// Off the UI thread, the whole call is rerun on the display thread, and waits for it
			// only when block is set.
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					promptForSignIn(force, block);
				}

			};

			if (block)
				Display.getDefault().syncExec(runnable);
			else
				Display.getDefault().asyncExec(runnable);

			return;
		}

		// Checked before the force test, so an offline data source warns on every call.
		if(service.isDataSourceProviderOfflineDefault())
		{
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), DATA_SOURCE_UNAVAILABLE_TITLE, DATASOURCE_OFFLINE_MSG);
			return;
		}

		// Unforced calls do nothing once a user is active or sign-in has already been attempted.
		if (!force && (service.getActiveUserID() != null || service.isSigninAttempted()))
			return;

		if (dialog != null)
			return;

		final Display display = Display.getCurrent();
		if (display == null || display.isDisposed() || PlatformUI.getWorkbench().isClosing())
		{
			// Marks the attempt so that later unforced calls return at the check above.
			service.setSigninAttempted(true);
			return;
		}

		//If active workbench window is open and visible, start displaying the login dialog now.
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null && window.getShell().isVisible())
		{
			openDialog(window, block);
		}
		else
		{
			//If not, register a listener so that when the window is opened and visible log in then.
			if(!listenerPresent)
			{
				listenerPresent = true;
				PlatformUI.getWorkbench().addWindowListener(new IWindowListener()
				{

					public void windowActivated(IWorkbenchWindow window) {}
					public void windowClosed(IWorkbenchWindow window) {}
					public void windowDeactivated(IWorkbenchWindow window) {}

					public void windowOpened(final IWorkbenchWindow window)
					{
						if(window.getShell().isVisible())
						{
							listenerPresent = false;
							// unregister the listener when done
							PlatformUI.getWorkbench().removeWindowListener(this);
							promptForSignIn(false, block);
						}
						else
						{
							// we need to wait until window is shown
							window.getShell().addListener(SWT.Show, new Listener()
							{
								public void handleEvent(Event event)
								{
									window.getShell().removeListener(SWT.Show, this);
									windowOpened(window);
								}

							});
						}
					}
				});
			}
		}

	}

	protected void openDialog(final IWorkbenchWindow window, final boolean block)
	{
		DefaultPermissionsService service = loginPrefs.getService();
		
		if (service == null)
			return;

		Shell wbShell = window.getShell();
		if (wbShell != null)
		{
			// Set before the dialog opens, so unforced prompts made while it is showing return
			// early.
			service.setSigninAttempted(true);

			dialog = createDialog(wbShell, service);

			dialog.setUsername(service.getLastUsername());

			// The stored password is prefilled only with auto-login on and when the stored user ID
			// matches the last username.
			if (loginPrefs.isAutoLogin() && loginPrefs.getUserID().equals(service.getLastUsername()))
				dialog.setPassword(loginPrefs.getPassword());

			dialog.setBlockOnOpen(block);
			// The shell is created first, so the listener is in place before a blocking open
			// returns.
			dialog.create();
			dialog.getShell().addDisposeListener(new DisposeListener()
			{

				@Override
				public void widgetDisposed(DisposeEvent e) {
					// Runs whenever the dialog shell is disposed, whatever closed it. The return
					// code then chooses the path.
					okPressed(window, block);
				}
			});
			dialog.open();
		}
	}

	/**
	 * Creates a new LoginDialog with the given shell and service used to configure login data sources.
	 *
	 * @param wbShell the shell to use for the new dialog
	 * @param service the service to use with the dialog
	 * @return the dialog
	 */
	protected LoginDialog createDialog(Shell wbShell, IPermissionsService service)
	{
		return new LoginDialog(wbShell, service, this);
	}

	
	protected static final String DEFAULT_INVALID_LOGIN_MESSAGE = "Invalid username or password";
	
	/**
	 * Logs in the user using a saved server, or no one if our provided username and password are incorrect or the server is unavailable.
	 *
	 * @param window the active workbench window
	 * @param block indicates if we should block with the dialog
	 */
	protected void okPressed(final IWorkbenchWindow window, final boolean block)
	{
		DefaultPermissionsService service = loginPrefs.getService();
		
		if (service == null)
			return;

		// DEFAULT_USER, or a cancel with no active user, switches to the server picked in the
		// dialog if it differs, and leaves nobody signed in.
		if (dialog.getReturnCode() == LoginDialog.DEFAULT_USER || (dialog.getReturnCode() == IDialogConstants.CANCEL_ID && service.getActiveUser() == null))
		{
			IDataSourceProvider activeServer = service.getActiveSource();
			if (!activeServer.equals(dialog.getServer()))
			{
				service.setActiveSource(dialog.getServer().getSourceID(), false);
				service.setActiveUser(null);
			}
			else
				service.setActiveUser(null);

			dialog = null;
			return;
		}
		else if (dialog.getReturnCode() == IDialogConstants.CANCEL_ID)
		{
			dialog = null;
			return;
		}

		service.setActiveUser(null);
		dialog.uiToVals();

		// Stays true on every failure path, including a null username or password, so the dialog
		// reopens. Only signing in an active user clears it.
		boolean promptAgain = true;
		Shell wbShell = window.getShell();
		String userID = dialog.getUsername();
		String password = dialog.getPassword();
		IUser user = null;
		ILoginResponse loginResponse = null;

		String loginMessage;
		
		// if we have user name and password, attempt login
		if (userID != null && password != null)
		{
			// first attempt to select the active server
			if (service.setActiveSource(dialog.getServer().getSourceID(), false))
			{
				// A null user source attempts no login and shows no message. The dialog just
				// reopens.
				IUserSource uSrc = service.getUserSource();
	
				if (uSrc != null)
				{
					loginResponse = uSrc.getLoginResponse(userID, password);
					user = loginResponse.getUser();
					if (user != null)
					{
						if (user.isActive())
						{
							// The saved password is replaced only for remember type "auto", the
							// same saved user ID and a changed password.
							if ("auto".equals(loginPrefs.getRememberType()) 
									&& userID.equals(loginPrefs.getUserID()) && !password.equals(loginPrefs.getPassword()))
							{
								loginPrefs.setPassword(password);
								loginPrefs.save();
							}
	
							service.setActiveUser(user);
							promptAgain = false;
						}
						else
						{
							// An inactive account is not signed in. The invalid-login message is
							// skipped because user is non-null.
							MessageDialog.openError(wbShell, ACCOUNT_DISABLED_TITLE, DISABLED_ACCOUNT_ALERT_MSG);
						}
					}
				}
				else
				{
					promptAgain = true;
				}
			}
			else
			{
				MessageDialog.openError(wbShell, DATA_SOURCE_UNAVAILABLE_TITLE, MISSING_SERVER_ALERT_MSG);
				promptAgain = true;
			}
		}
		
		//The login failed for whatever reason, display a message
		if (user == null && loginResponse != null) 
		{
			// Shows the response's own message, or the default one when it has none.
			loginMessage = loginResponse.getResponseMessage();
			if (loginResponse.getResponseMessage() == null)
			{
				MessageDialog.openError(wbShell, "Invalid Login", DEFAULT_INVALID_LOGIN_MESSAGE);
			}
			else
			{
				MessageDialog.openError(wbShell, "Invalid Login", loginMessage);
			}
		}

		//If the login failed, prompt again.
		if (promptAgain)
			openDialog(window, block);
		else
			dialog = null;
	}

	@Override
	public void setPermissionsService(DefaultPermissionsService service)
	{
		loginPrefs.setService(service);
		
	}

	@Override
	public void serverSelectionDidChange(final IDataSourceProvider server)
	{
		final DefaultPermissionsService service = loginPrefs.getService();
		// Ignored until a service has been set on the login preferences.
		if (service != null)
			service.setActiveSource(server.getSourceID(), true);
	}
	
}
