/*
 * Drives the URM plug-in through its real widgets, recording one string per named check. Each
 * check runs on the calling thread, while every widget is reached through ui, which runs code on
 * the display thread with syncExec, or through press and async, which use asyncExec so that a
 * modal dialog opened by a button does not block the checks. The checks run in a fixed order and
 * share state: the password set in password.changed is used by later sign-ins, and several checks
 * leave the sign-in dialog open for the next one. A failing check records its exception and the
 * rest still run.
 */
package com.tallarix.urm.rice.test;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.app.ProductTree;
import com.tallarix.rice.dashboardsuite.util.props.IApplicationPropertyService;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences.TimeoutValue;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.permission.IUserListenerWithTimeout;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.commands.SignInCommand;
import com.tallarix.urm.rice.internal.URMActivator;
import com.tallarix.urm.rice.internal.LoginDialog;
import com.tallarix.urm.rice.internal.URMServiceHelper;
import com.tallarix.urm.rice.preferences.LoginPreferencesPage;
import com.tallarix.urm.rice.prodtree.URMTreeObject;
import com.tallarix.urm.rice.prodtree.URMTreeObjectFactory;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs inside the workbench (test fragment, org.eclipse.ui.startup): drives the plug-in as a user
 * does, through its dialogs, menu, status trim, product tree objects and preference page, and puts
 * what it sees into the map held by the system property "urm.test.results". Then it closes the
 * workbench.
 */
public class WorkbenchChecks implements IStartup {

	/**
	 * Title of the sign-in dialog shell, which shell and showing match exactly.
	 */
	private static final String LOGIN = "Login to DashBoard";
	/**
	 * ID of the preference page, passed both as the page to select and as the only page the dialog
	 * shows.
	 */
	private static final String PAGE = "com.tallarix.urm.rice.preferences.LoginPreferencesPage";

	/**
	 * Null outside these checks, in which case earlyStartup returns before touching the workbench.
	 */
	private Map<String, String> results;
	private Display display;

	/**
	 * A check body; its result goes through String.valueOf, so null is recorded as "null".
	 */
	private interface Step {
		Object run() throws Exception;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void earlyStartup() {
		// Read with get rather than getProperty, since getProperty gives null for any value that
		// is not a String.
		results = (Map<String, String>) System.getProperties().get("urm.test.results");
		if (results == null)
			return;
		display = PlatformUI.getWorkbench().getDisplay();
		try {
			runAll();
		} finally {
			// In finally, so the workbench closes even if runAll throws; asyncExec puts the close
			// on the display thread after the work already queued there.
			display.asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}

	/**
	 * Catches every Throwable, errors included, so one broken check becomes a "FAILED: " value and
	 * the checks after it still run; a key used twice would keep only its last value.
	 */
	private void check(String key, Step step) {
		String value;
		try {
			value = String.valueOf(step.run());
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			value = "FAILED: " + t;
		}
		System.out.println("[check] " + key + " = " + value);
		results.put(key, value);
	}

	private void runAll() {
		// Path of the main data source file; the Broken file is written beside it,
		// password.changed reads it and command.unavailable moves it away.
		String main = System.getProperty("urm.test.main");
		// Records the active source, whether the trim names the active user, the User menu's first
		// item and whether the helper service is registered, all while the sign-in dialog shown at
		// startup is open.
		check("start", () -> shell(LOGIN) != null && service() != null
				? service().getActiveSource() + "|" + waitFor(() -> trim().equals("Current User: " + service().getActiveUser().getDisplayName() + " "))
						+ "|" + menu("Login") + "|" + (bundleContext().getServiceReference(IURMServiceHelper.class) != null)
				: "no dialog or service");
		// The first combo of the sign-in dialog lists the data sources to pick from.
		check("signin.servers", () -> ui(() -> String.join(",", find(shell(LOGIN), Combo.class).get(0).getItems())));
		// A wrong password must bring up Invalid Login and leave the dialog open with the user
		// unchanged; login returns only after its 10-second wait, since the dialog stays.
		check("signin.wrongPassword", () -> {
			login("alice@x.com", "wrong");
			return closeMessage("Invalid Login") + "|" + (shell(LOGIN) != null) + "|" + service().getActiveUserID();
		});
		// A disabled account is turned away with its own message while the dialog stays open.
		check("signin.disabled", () -> {
			login("bob@x.com", "secret2");
			return closeMessage("Account Disabled") + "|" + (shell(LOGIN) != null) + "|" + service().getActiveUserID();
		});
		check("signin.unavailableServer", () -> {
			// Picks the unavailable source in every combo that lists it before signing in.
			choose(shell(LOGIN), "missing.xml");
			login("alice@x.com", "secret1");
			return closeMessage("Data Source Unavailable") + "|" + service().getActiveSource() + "|" + (shell(LOGIN) != null);
		});
		check("signin.noUserSource", () -> {
			// Not in properties format, and put beside the main data file so that Refresh lists
			// it; the provider made from it is closed in finally even when the check fails.
			File broken = new File(new File(main).getParentFile(), "Broken");
			java.nio.file.Files.writeString(broken.toPath(), "not a properties file");
			CSDataSourceProvider provider = CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings("Broken", broken.getPath()));
			try {
				Shell login = shell(LOGIN);
				press(login, "Refresh");
				choose(login, "Broken");
				login("alice", "secret1");
				return closeMessage("Data Source Unavailable") + "|" + (shell(LOGIN) != null);
			} finally {
				provider.close();
			}
		});
		check("password.enabled", () -> ui(() -> button(shell(LOGIN), "Change Password").isEnabled()));
		// Each failed change must show its title and then give focus back to the last text field
		// of the Change Password dialog, as changePassword checks.
		check("password.wrongCurrent", () -> changePassword("nope", "newpass1", "newpass1", "Error"));
		check("password.mismatch", () -> changePassword("secret1", "newpass1", "other11", "Error"));
		check("password.tooShort", () -> changePassword("secret1", "abc", "abc", "Update Failed"));
		// After the change, the stored password is read straight from the main data file, and the
		// service must reject the old password and accept the new one.
		check("password.changed", () -> changePassword("secret1", "newpass1", "newpass1", "Password Changed") + "|" + readProps(main).getProperty("urm.data.users.alice@x.com.password")
				+ "|" + (service().getUser("alice@x.com", "secret1") == null) + "|" + (service().getUser("alice@x.com", "newpass1") != null));
		// From here on the test user signs in with the new password.
		check("signin.good", () -> {
			login("alice@x.com", "newpass1");
			return waitFor(() -> "alice@x.com".equals(service().getActiveUserID())) + "|" + waitFor(() -> trim().equals("Current User: Alice ")) + "|"
					+ property() + "|" + menu("Logout (Alice)");
		});
		check("signin.cancelKeepsUser", () -> {
			// Opens the dialog while signed in; closing it without OK must leave the same user
			// active.
			service().promptForSignIn(true);
			Shell login = shell(LOGIN);
			uiDo(() -> login.close());
			return waitFor(() -> !showing(LOGIN)) + "|" + service().getActiveUserID();
		});
		// The sign-in command run while a user is signed in; the record shows whether it switched
		// to the default user and relabelled the trim and menu.
		check("command.signOut", () -> {
			ui(() -> executeCommand());
			return service().isDefaultUser() + "|" + service().getActiveUserID() + "|" + waitFor(() -> trim().equals("Current User: Default User ")) + "|" + menu("Login");
		});
		// Run again with the default user active, the command opens the dialog; the first text
		// field shows which user ID it prefills.
		check("command.prompt", () -> {
			ui(() -> executeCommand());
			Shell login = shell(LOGIN);
			String prefilled = ui(() -> find(login, Text.class).get(0).getText());
			uiDo(() -> login.close());
			return prefilled + "|" + waitFor(() -> !showing(LOGIN)) + "|" + service().isDefaultUser();
		});
		check("trim.doubleClick", () -> {
			doubleClickTrim();
			login("alice@x.com", "newpass1");
			boolean in = waitFor(() -> trim().equals("Current User: Alice "));
			// The second double-click is made while signed in; the record's last two parts show
			// whether it returned to the default user.
			uiDo(() -> trimLabel().notifyListeners(SWT.MouseDown, new Event()));
			doubleClickTrim();
			return in + "|" + waitFor(() -> trim().equals("Current User: Default User ")) + "|" + service().getActiveUserID();
		});
		check("signin.blocking", () -> {
			// Called on a thread of its own, so whether or not it returns before the dialog
			// closes, this thread stays free to fill the dialog in.
			new Thread(() -> helper().promptForSignIn(true, true)).start();
			login("alice@x.com", "newpass1");
			boolean in = waitFor(() -> "alice@x.com".equals(service().getActiveUserID()));
			uiDo(() -> service().signOut(true));
			return in + "|" + service().isDefaultUser();
		});
		check("signin.singleSource", () -> ui(() -> {
			// Every method of this proxy returns null, so the dialog is built against a service
			// that offers nothing; the record shows whether it then has no source combo.
			IPermissionsService single = (IPermissionsService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPermissionsService.class }, (proxy, method, args) -> null);
			LoginDialog dialog = new LoginDialog(windowShell(), single, null);
			// Opened without blocking so the shell can be inspected and closed within the same ui
			// call.
			dialog.setBlockOnOpen(false);
			dialog.open();
			boolean noServer = find(dialog.getShell(), Combo.class).isEmpty();
			return noServer + "|" + dialog.close();
		}));
		check("defaultUser.otherServer", () -> {
			ui(() -> executeCommand());
			Shell login = shell(LOGIN);
			choose(login, "Other");
			// Picking Other and pressing Default User must switch the active source without a
			// sign-in; the statuses of both tree objects are recorded.
			press(login, "Default User");
			waitFor(() -> !showing(LOGIN));
			return service().getActiveSource() + "|" + service().isDefaultUser() + "|" + service().getActiveUserID() + "|" + status("Other") + "|" + status("Main");
		});
		check("tree.switch", () -> {
			ui(() -> {
				// The default action of Main's tree object switches back to it; the last part
				// records whether the active source's object then offers no default action.
				treeObject("Main").getDefaultAction().run();
				return null;
			});
			return service().getActiveSource() + "|" + status("Main") + "|" + status("Other") + "|" + (treeObject("Main").getDefaultAction() == null);
		});
		check("tree.unavailable", () -> {
			// Run with asyncExec because the action opens a message dialog, which this thread then
			// closes.
			async(() -> treeObject("missing.xml").getDefaultAction().run());
			return closeMessage("Source Unavailable") + "|" + service().getActiveSource() + "|" + status("missing.xml");
		});
		check("tree.saveState", () -> {
			// The state saved for Main must restore to connection settings that the factory maps
			// back to the very same tree object.
			XMLMemento memento = XMLMemento.createWriteRoot("element");
			treeObject("Main").saveState(memento);
			ConnectionSettingsPersistable persistable = new ConnectionSettingsPersistable();
			persistable.restoreState(memento.getChild("connectionSettings"));
			URMTreeObject other = treeObject("Other");
			// Renamed and renamed back; then an empty path is given, and its result and the name
			// kept after it are recorded.
			other.updateConnectionSettings(new ConnectionSettings("Renamed", System.getProperty("urm.test.other")));
			String renamed = other.getDisplayName();
			other.updateConnectionSettings(new ConnectionSettings("Other", System.getProperty("urm.test.other")));
			return (new URMTreeObjectFactory().getTreeObject(persistable.getConnectionSettings()) == treeObject("Main")) + "|" + renamed
					+ "|" + other.updateConnectionSettings(new ConnectionSettings("Bad", "")) + "|" + other.getDisplayName();
		});
		check("tree.close", () -> {
			URMTreeObject missing = treeObject("missing.xml");
			// Closing must drop the object from the registry and the product tree; the number of
			// sources left is recorded.
			missing.close();
			return (URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj(missing.getPrimaryIdentifier()) == null) + "|" + List.of(ProductTree.getObjects()).contains(missing)
					+ "|" + service().getSources().length;
		});
		check("command.unavailable", () -> {
			File file = new File(main);
			File away = new File(main + ".away");
			// Moving the main data file away makes its source unavailable; finally moves it back
			// and refreshes the command, so later checks see it again.
			file.renameTo(away);
			try {
				uiDo(() -> URMActivator.getDefault().refreshSignInCommand());
				String command = menu("Login (Service Unavailable)") + "|" + ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(SignInCommand.COMMAND_ID).isEnabled());
				// asked from this thread, not the UI thread
				service().promptForSignIn(true);
				return command + "|" + closeMessage("Data Source Unavailable");
			} finally {
				away.renameTo(file);
				uiDo(() -> URMActivator.getDefault().refreshSignInCommand());
			}
		});
		check("timeout", () -> {
			AbstractLoginPreferences prefs = helper().getLoginPreferences();
			prefs.setTimeoutValue(new TimeoutValue(4));
			AtomicInteger told = new AtomicInteger();
			// Registered under both interface names; the lambda counts each call, and the counts
			// are compared before and after each sleep.
			ServiceRegistration<?> registration = bundleContext().registerService(new String[] { IUserListener.class.getName(), IUserListenerWithTimeout.class.getName() },
					(IUserListenerWithTimeout) (service, user) -> told.incrementAndGet(), null);
			uiDo(() -> service().setActiveUser(service().getUser("alice@x.com", "newpass1")));
			int before = told.get();
			// kept is read about 4500 ms after sign-in but only about 2500 ms after the key event,
			// so it can differ from out only if the key event counts as activity.
			Thread.sleep(2000);
			boolean ticked = told.get() > before;
			uiDo(() -> windowShell().notifyListeners(SWT.KeyDown, new Event()));
			Thread.sleep(2500);
			String kept = service().getActiveUserID();
			boolean out = waitFor(() -> service().getActiveUserID() == null);
			String trim = waitFor(() -> trim().equals("Current User: Default User ")) ? trim() : "";
			// The first timeout option; after five seconds the record shows whether the user is
			// still signed in and whether the listener stayed silent.
			prefs.setTimeoutValue(TimeoutValue.TIMEOUT_OPTIONS[0]);
			uiDo(() -> service().setActiveUser(service().getUser("alice@x.com", "newpass1")));
			before = told.get();
			Thread.sleep(5000);
			String unlimited = service().getActiveUserID() + "|" + (told.get() == before);
			// Unregisters the listener, signs out and restores the default timeout so the later
			// checks start from the usual state.
			registration.unregister();
			uiDo(() -> service().signOut(true));
			prefs.setTimeoutValue(TimeoutValue.DEFAULT_TIMEOUT);
			return ticked + "|" + kept + "|" + out + "|" + trim + "|" + unlimited;
		});
		check("prefs.plain", () -> {
			// Picks Remember nothing and the 5 minutes timeout and applies; the helper's
			// preferences and the raw store key must both reflect the choice.
			Shell page = openPreferences();
			boolean auto = ui(() -> button(page, "Sign me in automatically") != null);
			radio(page, "Remember nothing");
			choose(page, "5 minutes");
			press(page, "Apply and Close");
			waitFor(() -> !showing(page));
			AbstractLoginPreferences prefs = helper().getLoginPreferences();
			return auto + "|" + prefs.isRememberNothing() + "|" + prefs.getTimeout().getValue() + "|"
					+ URMActivator.getDefault().getPreferenceStore().getString("urm.memory.rememberstate");
		});
		check("prefs.noHelper", () -> ui(() -> {
			// A bare shell receives the page's controls without any preference dialog around them.
			Shell shell = new Shell(display);
			// the state init() leaves when no helper service is registered
			new LoginPreferencesPage().createControl(shell);
			boolean shown = button(shell, "Remember nothing") != null;
			shell.dispose();
			return shown;
		}));
		check("prefs.defaults", () -> {
			// A remembered user ID is saved first, so that Restore Defaults has something to
			// clear.
			AbstractLoginPreferences prefs = helper().getLoginPreferences();
			prefs.setRememberType("remember");
			prefs.setUserID("alice@x.com");
			prefs.save();
			Shell page = openPreferences();
			press(page, "Restore Defaults");
			// The wait is needed because press sends its event asynchronously, so Restore Defaults
			// may not have run yet.
			waitFor(() -> ui(() -> button(page, "Remember last user ID").getSelection()));
			String shown = ui(() -> button(page, "Remember last user ID").getSelection() + "|" + find(page, Combo.class).get(0).getText());
			press(page, "Apply and Close");
			waitFor(() -> !showing(page));
			// After apply, the saved user name key must be empty.
			return shown + "|" + URMActivator.getDefault().getPreferenceStore().getString("urm.memory.username").isEmpty();
		});
		check("dataSource.restore", () -> {
			AbstractLoginPreferences prefs = helper().getLoginPreferences();
			// Saving Other must write active-store-info.xml under the plug-in's state location;
			// the helper is then restarted and the source active afterwards is recorded.
			prefs.saveDataSourceProvider(source("Other"));
			boolean saved = Platform.getStateLocation(FrameworkUtil.getBundle(URMActivator.class)).append("urm-data/active-store-info.xml").toFile().isFile();
			String restored = prefs.restoreDataSourceProvier().getDisplayName();
			restartHelper();
			Shell login = shell(LOGIN);
			String active = String.valueOf(service().getActiveSource());
			uiDo(() -> login.close());
			waitFor(() -> !showing(LOGIN));
			return saved + "|" + restored + "|" + active;
		});
		check("prefs.secure", () -> {
			// Stays set for autoLogin, which restarts the helper again.
			System.setProperty("urm.prefs.secure", "true");
			restartHelper();
			Shell login = shell(LOGIN);
			uiDo(() -> login.close());
			waitFor(() -> !showing(LOGIN));
			Shell page = openPreferences();
			radio(page, "Sign me in automatically");
			uiDo(() -> {
				// The first two text fields beside the automatic sign-in radio take the user ID
				// and password.
				List<Text> texts = find(button(page, "Sign me in automatically").getParent(), Text.class);
				texts.get(0).setText("alice@x.com");
				texts.get(1).setText("newpass1");
			});
			choose(page, "Main");
			press(page, "Apply and Close");
			waitFor(() -> !showing(page));
			// Read directly from the secure storage node, to see where the remember choice was
			// kept.
			String stored = SecurePreferencesFactory.getDefault().node("DashBoard Login Preferences").get("urm.memory.rememberstate", null);
			return helper().getLoginPreferences().isSecure() + "|" + stored;
		});
		check("autoLogin", () -> {
			// With automatic sign-in saved by prefs.secure, a restarted helper must sign the test
			// user in; the one-second sleep gives a late dialog time to appear before showing is
			// read.
			restartHelper();
			boolean in = waitFor(() -> "alice@x.com".equals(service().getActiveUserID()));
			Thread.sleep(1000);
			return in + "|" + service().getActiveSource() + "|" + showing(LOGIN);
		});
	}

	// ---- the plug-in's parts

	private BundleContext bundleContext() {
		return FrameworkUtil.getBundle(URMActivator.class).getBundleContext();
	}

	/**
	 * Looked up on each call rather than kept, so checks see whichever service the activator holds
	 * after restartHelper.
	 */
	private DefaultPermissionsService service() {
		return (DefaultPermissionsService) URMActivator.getDefault().getPermissionsService();
	}

	private IURMServiceHelper helper() {
		// Likewise fetched fresh from the service registry each time.
		return bundleContext().getService(bundleContext().getServiceReference(IURMServiceHelper.class));
	}

	/** Registers a new helper, as the plug-in does: the core starts again with it. */
	private void restartHelper() throws Exception {
		// setURMServiceHelper runs on the display thread; the wait after it gives up quietly after
		// 10 seconds.
		ui(() -> {
			URMActivator.getDefault().setURMServiceHelper(new URMServiceHelper());
			return null;
		});
		waitFor(() -> service() != null);
	}

	private String property() {
		BundleContext context = bundleContext();
		// The application property that names the current user.
		return context.getService(context.getServiceReference(IApplicationPropertyService.class)).getProperty("urm.currentuser");
	}

	/**
	 * First source whose display name matches, or null when none does.
	 */
	private IDataSourceProvider source(String name) {
		for (IDataSourceProvider source : service().getSources()) {
			if (source.getDisplayName().equals(name))
				return source;
		}
		return null;
	}

	private URMTreeObject treeObject(String name) {
		for (URMTreeObject object : URMTreeObjectRegistry.getRegistry().getObjects().values()) {
			if (object.getDisplayName().equals(name))
				return object;
		}
		return null;
	}

	private String status(String name) {
		URMTreeObject object = treeObject(name);
		// Status and tooltip joined by a colon; this fails when no tree object has the name.
		return object.getStatus() + ":" + object.getToolTipText();
	}

	private Object executeCommand() throws Exception {
		// Must be called through ui, on the display thread.
		return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(SignInCommand.COMMAND_ID, null);
	}

	private Shell windowShell() {
		// The first workbench window, which holds the User menu and the status trim.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	private CLabel trimLabel() {
		// The status trim is the CLabel whose text starts with "Current User:"; with none, trim
		// fails and so does the check using it.
		for (CLabel label : find(windowShell(), CLabel.class)) {
			if (label.getText() != null && label.getText().startsWith("Current User:"))
				return label;
		}
		return null;
	}

	private String trim() throws Exception {
		return ui(() -> trimLabel().getText());
	}

	private void doubleClickTrim() throws Exception {
		ui(() -> {
			Event event = new Event();
			event.button = 1;
			trimLabel().notifyListeners(SWT.MouseDoubleClick, event);
			return null;
		});
	}

	/** Waits for the label of the User menu's item to read as expected; gives what it reads. */
	private String menu(String expected) throws Exception {
		Callable<String> label = () -> ui(() -> {
			for (MenuItem item : windowShell().getMenuBar().getItems()) {
				if (item.getText().replace("&", "").equals("User")) {
					Menu menu = item.getMenu();
					// Show lets the menu's listeners set the first item's text before it is read;
					// Hide follows to end the showing.
					menu.notifyListeners(SWT.Show, new Event());
					String text = menu.getItem(0).getText();
					menu.notifyListeners(SWT.Hide, new Event());
					return text;
				}
			}
			return null;
		});
		// Waits up to 10 seconds for the expected label but returns what is read either way, so a
		// mismatch appears in the record.
		waitFor(() -> expected.equals(label.call()));
		return label.call();
	}

	// ---- dialogs

	private void login(String user, String password) throws Exception {
		Shell login = shell(LOGIN);
		// The first two text fields take the user ID and password; when the dialog stays open, the
		// wait ends at its 10-second limit.
		type(login, user, password);
		press(login, "OK");
		waitFor(() -> !showing(login));
	}

	private String changePassword(String current, String newPassword, String confirm, String expected) throws Exception {
		Shell login = shell(LOGIN);
		type(login, "alice@x.com", current);
		press(login, "Change Password");
		Shell dialog = shell("Change Password");
		// The first two fields are left as they are; the new password and its confirmation go into
		// the third and fourth.
		type(dialog, null, null, newPassword, confirm);
		press(dialog, "OK");
		String message = closeMessage(expected);
		// For any other title the Change Password dialog comes back, and the value records whether
		// focus lands on its fourth text field before Cancel closes it.
		if (!"Password Changed".equals(expected)) {
			Shell reopened = shell("Change Password");
			message += "|" + waitFor(() -> ui(() -> display.getFocusControl() == find(reopened, Text.class).get(3)));
			press(reopened, "Cancel");
		}
		waitFor(() -> !showing("Change Password"));
		// For example, a failed change whose focus returned gives "Error: " followed by the
		// message and "|true".
		return expected + ": " + message;
	}

	private Shell openPreferences() throws Exception {
		Shell window = ui(() -> windowShell());
		// Opened with asyncExec because open blocks the display thread until the dialog closes.
		async(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, PAGE, new String[] { PAGE }, null);
			dialog.open();
		});
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms for up to 10 seconds for any visible shell holding a Remember nothing
		// button, and throws when none appears.
		while (System.currentTimeMillis() < end) {
			Shell page = ui(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && button(shell, "Remember nothing") != null)
						return shell;
				}
				return null;
			});
			if (page != null)
				return page;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no preference page");
	}

	/** Closes a message dialog with OK; gives its message. */
	private String closeMessage(String title) throws Exception {
		Shell shell = shell(title);
		// The message is the non-empty label texts of the dialog, joined with spaces.
		String message = ui(() -> {
			List<String> texts = new ArrayList<String>();
			for (Label label : find(shell, Label.class)) {
				if (!label.getText().isEmpty())
					texts.add(label.getText());
			}
			return String.join(" ", texts);
		});
		press(shell, "OK");
		waitFor(() -> !showing(shell));
		return message;
	}

	// ---- widgets

	private <T> T ui(Callable<T> callable) throws Exception {
		// Arrays carry the result and the failure out of the lambda, which cannot assign to
		// locals; syncExec waits for the display thread to run it.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		display.syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// A failure on the display thread is rethrown here, wrapped, so check records it instead
		// of it being lost on that thread.
		if (failure[0] != null)
			throw new Exception(failure[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	private interface UiAction {
		void run() throws Exception;
	}

	private void uiDo(UiAction action) throws Exception {
		ui(() -> {
			action.run();
			return null;
		});
	}

	private void async(Runnable runnable) {
		display.asyncExec(runnable);
	}

	/**
	 * Polls every 100 ms until the condition gives TRUE, with null counting as false; after about
	 * 10 seconds it returns false instead of throwing, and an exception from the condition passes
	 * straight out.
	 */
	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	private Shell findShell(String title) {
		// Must run on the display thread; takes the first undisposed, visible shell whose title
		// matches exactly.
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText()))
				return shell;
		}
		return null;
	}

	/** Waits for a visible shell with the title. */
	private Shell shell(String title) throws Exception {
		// The shell is looked up again after the wait, and a missing one throws so the check
		// records FAILED.
		waitFor(() -> ui(() -> findShell(title)) != null);
		Shell shell = ui(() -> findShell(title));
		if (shell == null)
			throw new IllegalStateException("no shell " + title);
		return shell;
	}

	private boolean showing(String title) throws Exception {
		return ui(() -> findShell(title)) != null;
	}

	private boolean showing(Shell shell) throws Exception {
		// isVisible is only asked once isDisposed is false, since SWT widgets throw when used
		// after disposal.
		return ui(() -> !shell.isDisposed() && shell.isVisible());
	}

	/**
	 * Depth first through nested composites, in getChildren order, so the indexes used by type and
	 * changePassword follow that order.
	 */
	private static <W extends Control> List<W> find(Composite parent, Class<W> type) {
		List<W> found = new ArrayList<W>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	private static Button button(Shell shell, String text) {
		for (Button button : find(shell, Button.class)) {
			// Mnemonic ampersands are dropped before comparing, so "&OK" matches "OK"; the first
			// match wins and null means none.
			if (button.getText().replace("&", "").equals(text))
				return button;
		}
		return null;
	}

	/** Presses a button without waiting for what it opens. */
	private void press(Shell shell, String text) throws Exception {
		Button button = ui(() -> button(shell, text));
		// Sent with asyncExec so a modal dialog opened by the button does not block this thread;
		// only the Selection event is sent.
		async(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	private void radio(Shell shell, String text) throws Exception {
		ui(() -> {
			Button chosen = button(shell, text);
			// setSelection does not clear the other radio buttons, so every radio in the shell is
			// set, only the chosen one on, before its Selection event is sent.
			for (Button button : find(shell, Button.class)) {
				if ((button.getStyle() & SWT.RADIO) != 0)
					button.setSelection(button == chosen);
			}
			chosen.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** Sets the shell's text fields in order; null leaves one as it is. */
	private void type(Shell shell, String... values) throws Exception {
		ui(() -> {
			List<Text> texts = find(shell, Text.class);
			// A value past the last text field throws IndexOutOfBoundsException.
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null)
					texts.get(i).setText(values[i]);
			}
			return null;
		});
	}

	private void choose(Shell shell, String item) throws Exception {
		ui(() -> {
			for (Combo combo : find(shell, Combo.class)) {
				// Every combo holding the item is switched to it and told of the selection; combos
				// without it stay as they are, and no combo holding it is no error.
				int index = combo.indexOf(item);
				if (index >= 0) {
					combo.select(index);
					combo.notifyListeners(SWT.Selection, new Event());
				}
			}
			return null;
		});
	}

	private static Properties readProps(String file) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			// The file is in the XML properties format.
			props.loadFromXML(in);
		}
		return props;
	}
}
