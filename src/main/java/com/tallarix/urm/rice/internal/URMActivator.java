/*
 * Manages the bundle life cycle. On start it publishes itself as a permissions-service consumer,
 * publishes a `URMServiceHelper`, and adds an AWT listener that pings the active user on any key
 * or mouse event. Binding a permissions service moves the user listener to it, adds matching SWT
 * display filters, pushes the service to the registered tree objects and refreshes the sign-in
 * command. User changes write the active user ID to the application property service. On stop it
 * clears the tree registry, unregisters both services and removes both kinds of listener.
 */
package com.tallarix.urm.rice.internal;

import com.tallarix.rice.dashboardsuite.util.props.IApplicationPropertyService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.prodtree.URMTreeObject;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class URMActivator extends AbstractUIPlugin implements IPermissionsServiceConsumer, IUserListener {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.tallarix.urm.rice"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop. `registerFilters` checks it so that filters are not added,
	 * and retries stop, once the bundle has stopped.
	 */
	private static URMActivator plugin;
	
	/**
	 * Read and written only inside `Display.asyncExec` runnables, so on the UI thread. It keeps
	 * the three filters from being added or removed twice.
	 */
	private boolean filtersRegistered = false;
	
	/**
	 * The AWT and SWT listeners read this while set and unset replace it. `compareAndSet` in unset
	 * clears it only if the unbound service is still the current one.
	 */
	private AtomicReference<IPermissionsService> permissionsService = new AtomicReference<>();
	private ServiceRegistration permissionsListenerRegistration = null;
	
	/** The helper service. */
	private IURMServiceHelper helper = null;
	
	/** The helper service reigstration. */
	private ServiceRegistration helperRegistration = null;
	
	/**
	 * Installed as a display filter for mouse move, mouse down and key down. Input arriving while
	 * no service is bound is ignored.
	 */
	private Listener userPingListener = new Listener()
	{
		public void handleEvent(Event event)
		{
			IPermissionsService service = permissionsService.get();
			if (service != null)
				service.pingActiveUser();
		}
	};
	
	// Set the event mask, currently just pick up key and mouse events.
	// For documentation on the flags, see java.awt.AWTEvent.
	private long awtEventMask = AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK;

	/**
	 * AWT Event Listener that resets the active user timeout timer whenever the user interacts with the AWT portion of the UI.
	 */
	private AWTEventListener awtPingListener = new AWTEventListener() {
		@Override
		public void eventDispatched(AWTEvent e) {

			IPermissionsService service = permissionsService.get();
			if (service != null)
				service.pingActiveUser();
		}
	};
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must be assigned before the helper is built, because the `URMServiceHelper` constructor
		// can call `URMActivator.getDefault().getPreferenceStore()`.
		plugin = this;
				
		permissionsListenerRegistration = context.registerService(IPermissionsServiceConsumer.class.getName(), this, null);

		// Create servive helper and register it
		helper = new URMServiceHelper();
		helperRegistration = context.registerService(IURMServiceHelper.class.getName(), helper, null);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Added on the AWT event thread through `invokeLater`, so it may run after start
				// returns.
				Toolkit.getDefaultToolkit().addAWTEventListener(awtPingListener, awtEventMask);
			}	
		});

	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing the registry here means any later `notifyTreeObjects` call finds no objects to
		// update.
		URMTreeObjectRegistry.getRegistry().clearRegistry();

		if (permissionsListenerRegistration != null)
		{
			permissionsListenerRegistration.unregister();
			permissionsListenerRegistration = null;
		}

		// Kill and unregister helper service
		if (helperRegistration != null && helper != null)
		{
			helperRegistration.unregister();
			// Unregistered first, then disposed, which disposes the helper's login preferences.
			helper.dispose();
			helper = null;
			helperRegistration = null;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Toolkit.getDefaultToolkit().removeAWTEventListener(awtPingListener);
			}	
		});

		
		// Removal is queued on the UI thread. Setting the plugin to null afterwards stops any
		// pending `registerFilters` retry from adding filters again.
		unregisterFilters();
		
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static URMActivator getDefault() {
		return plugin;
	}
	
	public IPermissionsService getPermissionsService()
	{
		return permissionsService.get();
	}
	
	protected void registerFilters()
	{
		// If the workbench is not up, a new thread sleeps one second and calls this again. This
		// repeats every second until the workbench runs or the plugin is null.
		if (PlatformUI.isWorkbenchRunning())
		{
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {

					// Checked again on the UI thread, because the state may have changed between
					// queueing and running.
					if (!filtersRegistered && plugin != null && !Display.getDefault().isDisposed())
					{
						Display.getDefault().addFilter(SWT.MouseMove, userPingListener);
						Display.getDefault().addFilter(SWT.MouseDown, userPingListener);
						Display.getDefault().addFilter(SWT.KeyDown, userPingListener);
						
						filtersRegistered = true;
					}
				}});
		}
		else if (plugin != null)
		{
			// Workbench not up yet, retry later
			Runnable myRunnable = new Runnable(){
				public void run(){
					try {
						// An interrupt prints the trace and ends the retries for good.
						Thread.sleep(1000);
						registerFilters();
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
			};

			Thread myThread = new Thread(myRunnable);
			myThread.start();
		}
	}
	
	protected void unregisterFilters()
	{
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (filtersRegistered && !Display.getDefault().isDisposed())
				{
					Display.getDefault().removeFilter(SWT.MouseMove, userPingListener);
					Display.getDefault().removeFilter(SWT.MouseDown, userPingListener);
					Display.getDefault().removeFilter(SWT.KeyDown, userPingListener);
					
					filtersRegistered = false;
				}
			}});
	}

	
	@Override
	public void setPermissionsService(IPermissionsService service)
	{
		// If the same service is passed again, the listener and filters are not added twice, but
		// the tree objects and the sign-in command are still refreshed. A null service clears the
		// reference without removing the listener from the old service.
		IPermissionsService oldService = permissionsService.getAndSet(service);
		if(oldService != service && service != null){
			if (oldService != null)
				oldService.removeUserListener(this);
			
			registerFilters();
			service.addUserListener(this);
		}
		
		notifyTreeObjects(service);
		
		refreshSignInCommand();
	}

	@Override
	public void unsetPermissionsService(IPermissionsService service)
	{
		if (service != null)
			service.removeUserListener(this);	
		
		// If another service has already replaced this one, only its user listener is removed and
		// the shared state is left as it is.
		if (permissionsService.compareAndSet(service, null))
		{
			refreshSignInCommand();
			// Writes a null `urm.currentuser` property.
			setUserIDOnPropertyService(service, null);
			notifyTreeObjects(null);
		}
	}

	private IUser oldUser = null;
	@Override
	public void userChanged(IPermissionsService service, IUser newUser) {

		// Identity comparison: notifying with the same user object again does nothing.
		if(oldUser!=newUser)
		{
			// Takes the ID from the service rather than from `newUser`.
			setUserIDOnPropertyService(service, service.getActiveUserID());
			oldUser = newUser;
			
			refreshSignInCommand();
		}
	}
	
	private void setUserIDOnPropertyService(IPermissionsService service, String userID)
	{
		// The property service is looked up on each call and released afterwards. When none is
		// registered, nothing is written.
		ServiceReference sr = getBundle().getBundleContext().getServiceReference(IApplicationPropertyService.class.getCanonicalName());
		if (sr != null)
		{
			IApplicationPropertyService propService = (IApplicationPropertyService) getBundle().getBundleContext().getService(sr);
			if (service != null) {
					propService.setProperty("urm.currentuser", userID);
			}
			
			getBundle().getBundleContext().ungetService(sr);
		}
	}
	
	/**
	 * Forces the sign in command to refresh.
	 */
	public void refreshSignInCommand()
	{
		ICommandService commandService= getCommandService();
		if (commandService != null)
		{
			commandService.refreshElements("com.tallarix.urm.rice.commands.SignInCommand", null);
		}
	}

	/**
	 * Gets the command service.
	 *
	 * @return the command service
	 */
	protected ICommandService getCommandService() {
		
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		
		return PlatformUI.getWorkbench().getService(ICommandService.class);
	}

	/**
	 * Notify tree objects.
	 *
	 * @param service the service
	 */
	protected void notifyTreeObjects(IPermissionsService service)
	{
		
		// Each registered object is told the new service, or null after an unbind.
		Collection<URMTreeObject> objects = URMTreeObjectRegistry.getRegistry().getObjects().values();
		for (URMTreeObject obj : objects)
		{
			obj.updateSourceState(service);
		}
	}

	
	
	/**
	 * Replaces the published helper: any current one is unregistered and disposed before the given
	 * helper is registered in its place.
	 */
	public void setURMServiceHelper(IURMServiceHelper serviceHelper)
	{
		// Kill and unregister helper service
		if (helperRegistration != null && helper != null)
		{
			helperRegistration.unregister();
			helper.dispose();
			helper = null;
			helperRegistration = null;
		}

		helper = serviceHelper;
		helperRegistration = getBundle().getBundleContext().registerService(IURMServiceHelper.class.getName(), helper, null);
	}
}
