package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.util.props.IApplicationPropertyService;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for the dashboard host application: registers the application property service, makes
 * the product tree from the saved tree and the data source files named on the command line, and
 * runs the workbench: a window with the main menu (File > Exit, the plug-ins' menus and Window > Preferences),
 * the product tree view and the bottom status trim. The tree is saved at shutdown.
 */
public class DashboardApplication implements IApplication {

	/** The perspective's ID. */
	public static final String PERSPECTIVE_ID = "com.tallarix.urm.rice.dashboard.perspective";

	/** The application's options that take a value. */
	private static final Set<String> VALUE_OPTIONS = Set.of("-eclipse.keyring", "-eclipse.password");

	/**
	 * The perspective: the product tree view alone.
	 */
	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			layout.addStandaloneView(ProductTreeView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		}
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		ServiceRegistration<IApplicationPropertyService> registration = FrameworkUtil.getBundle(getClass()).getBundleContext()
				.registerService(IApplicationPropertyService.class, new ApplicationPropertyService(), null);
		ProductTree.restore();
		// Every argument that is neither an option nor the value of one names a data source file.
		String[] args = Platform.getApplicationArgs();
		for (int i = 0; i < args.length; i++) {
			if (VALUE_OPTIONS.contains(args[i]))
				i++;
			else if (!args[i].startsWith("-"))
				ProductTree.add(new ConnectionSettings(new File(args[i]).getName(), args[i]));
		}
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return PERSPECTIVE_ID;
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new DashboardWindowAdvisor(configurer);
				}

				@Override
				public boolean preShutdown() {
					ProductTree.save();
					return true;
				}
			});
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
			registration.unregister();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		display.syncExec(() -> {
			if (!display.isDisposed())
				workbench.close();
		});
	}

	/**
	 * The window: title, size, menu bar and status line.
	 */
	private static class DashboardWindowAdvisor extends WorkbenchWindowAdvisor {
		DashboardWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			super(configurer);
		}

		@Override
		public void preWindowOpen() {
			IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
			configurer.setInitialSize(new Point(900, 600));
			configurer.setShowMenuBar(true);
			configurer.setShowCoolBar(false);
			configurer.setShowStatusLine(true);
			configurer.setTitle("DashBoard");
		}

		@Override
		public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
			return new ActionBarAdvisor(configurer) {
				@Override
				protected void fillMenuBar(IMenuManager menuBar) {
					IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
					MenuManager fileMenu = new MenuManager("&File", "file");
					fileMenu.add(ActionFactory.QUIT.create(window));
					menuBar.add(fileMenu);
					MenuManager windowMenu = new MenuManager("&Window", "window");
					windowMenu.add(ActionFactory.PREFERENCES.create(window));
					menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
					menuBar.add(windowMenu);
				}
			};
		}
	}
}
