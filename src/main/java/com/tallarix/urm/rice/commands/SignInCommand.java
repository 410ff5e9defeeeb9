package com.tallarix.urm.rice.commands;

import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.internal.URMActivator;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Command for signing in to and out of the permissions service.
 */
public class SignInCommand extends AbstractHandler implements IElementUpdater {
	/**
	 * Identifier of this command.
	 */
	public static final String COMMAND_ID = "com.tallarix.urm.rice.commands.SignInCommand";

	/**
	 * Constructor.
	 */
	public SignInCommand() {
		super();
	}
	
	/**
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IPermissionsService service = URMActivator.getDefault().getPermissionsService();
		
		if (service != null) {
			// Signing out happens only for a real user, meaning not the default user and with an
			// ID. Otherwise the same command prompts for sign-in, so one menu item toggles both
			// ways.
			if (!service.isDefaultUser() && service.getActiveUserID() != null) {
				service.signOut(true);
			} else {
				service.promptForSignIn(true);
			}
		}
		return null;
	}

	/**
	 * @see org.eclipse.ui.commands.IElementUpdater#updateElement(org.eclipse.ui.menus.UIElement, java.util.Map)
	 */
	public void updateElement(final UIElement element, final Map parameters) {
		// if the display has been disposed the asyncExec here
		// would fail, so check this first and bail if that has happened
		if (Display.getCurrent() == null) {
			// we're probably being called from another thread
			if (!Display.getDefault().isDisposed()) {
				// Re-runs this method on the UI thread, where Display.getCurrent() is non-null, so
				// the widget and enablement updates below run there.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						updateElement(element, parameters);
					}
				});
			}
			return;
		} else {
			// ok, we're being called from the correct thread, so make
			// sure we're not about to bail
			if (Display.getCurrent().isDisposed()) {
				return;
			}
		}
		
		if (element != null) {
			DefaultPermissionsService service = (DefaultPermissionsService) URMActivator.getDefault().getPermissionsService();
			// The handler is enabled only while a service exists and is not in its offline default
			// state. Otherwise it is disabled and labelled unavailable.
			if (service != null && !service.isDataSourceProviderOfflineDefault()) {
				this.setBaseEnabled(true);
				IUser user = service.getActiveUser();
				// Shows Logout with the user's name under the same condition that makes execute
				// sign out. The default user gets Login.
				if (user != null && !service.isDefaultUser()) {
					element.setText("Logout (" + user.getDisplayName() + ")");
				} else {
					element.setText("Login");
				}
			} else {
				setBaseEnabled(false);
				element.setText("Login (Service Unavailable)");
			}
		}
	}
}
