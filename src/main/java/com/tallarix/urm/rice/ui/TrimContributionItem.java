package com.tallarix.urm.rice.ui;

import com.tallarix.urm.core.permission.AbstractPermissionsServiceWithTimeout;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.ISimplePermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.permission.IUserListenerWithTimeout;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.internal.URMActivator;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.ServiceRegistration;

/**
 * Trim Contribution Item shown for the URM Plugin.  This displays the current
 * user and sign in timeout information.  
 */
public class TrimContributionItem implements IUserListenerWithTimeout {
	
	private CLabel label = null;
	private boolean initHappened = false;
	private IUser activeUser = null;
	private Control control;
	private long totalTimeout = 0;
	private long timeoutRemaining = 0;
	private boolean defaultUser = false;
	private ServiceRegistration<?> serviceReg = null;
	
	private void init() {
		try {
			URMActivator activator = URMActivator.getDefault();
			if (activator != null) {
				// Registered as an OSGi service under both listener interfaces so user changes
				// reach this item. dispose unregisters it.
				serviceReg = URMActivator.getDefault().getBundle().getBundleContext().registerService(new String[] {IUserListener.class.getName(), IUserListenerWithTimeout.class.getName()}
												   , this, null);
				IPermissionsService service = activator.getPermissionsService();
				if (service != null) {
					// Set only when a permissions service exists. Otherwise the label starts with
					// no user.
					initHappened = true;
					activeUser = service.getActiveUser();
					defaultUser = service.isDefaultUser();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Disposes of items on shutdown.
	 */
	@PreDestroy
	public void dispose() {
		if (serviceReg != null) {
			serviceReg.unregister();
		}
	}
	
	/**
	 * Creates the actual label and puts it into the trim contribution item.  
	 * @param parent
	 */
	@PostConstruct
	public void createContents(Composite parent) {
    	// When the "urm.disabled" property is "true", nothing is created or registered. label
    	// stays null, so userChanged and refreshLabel do nothing.
    	if ("true".equals(System.getProperty("urm.disabled"))) {
    		return;
    	}
		
		if (!initHappened) {
			init();
		}
		
		label = createLabel(parent);
		
		Image image = createLabelImage();
		
		label.setImage(image);
		// SWT images hold OS resources and are not garbage collected, so the image is disposed
		// together with the label.
		addDisposeCleanup(label, image);
		
		attachMouseBehavior(label);
		
		control = label;
        refreshLabel();
	}

	private CLabel createLabel(Composite parent) {
		return new CLabel(parent, SWT.BORDER | SWT.SHADOW_IN);
	}

	private Image createLabelImage() {
		ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/privilege_16.png");
		
		return desc != null ? desc.createImage() : null;
	}

	private void addDisposeCleanup(CLabel label, Image image) {
		label.addDisposeListener(event -> {
			if (image != null && !image.isDisposed()) {
				image.dispose();
			}
			
			URMActivator activator = URMActivator.getDefault();
			
			if (activator != null && initHappened) {
				ISimplePermissionsService service = activator.getPermissionsService();
				
				if (service != null) {
					service.removeUserListener(this);
				}
			}
		});
	}

	private void attachMouseBehavior(CLabel label) {
		label.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e) {
		    	// Only a primary-button (button 1) double click toggles sign-in. A press with any
		    	// button pings the user.
		    	if (!isPrimaryButton(e)) {
		    		return;
		    	}
				
				handleMouseDoubleClick();
			}

			@Override
			public void mouseDown(MouseEvent e) {
				handleMouseDown();
			}			
		});
	}
	
	/**
	 * Checks whether the mouse event came from the primary button.
	 * @param e mouse event
	 * @return true if the primary button was used
	 */
	private boolean isPrimaryButton(MouseEvent e) {
		if (e == null || e.button != 1) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the active permissions service, if there is one.
	 * @return the permissions service, or null
	 */
	private IPermissionsService getPermissionsService() {
		URMActivator activator = URMActivator.getDefault();
		return activator != null ? activator.getPermissionsService() : null;
	}
	
	/**
	 * Checks to see if there is a user signed in, and that user is a non-default user
	 * @param service the permissions service
	 * @return true if the user signed in is non-default
	 */
	private boolean isSignedInNonDefault(IPermissionsService service) {
		if (service.getActiveUserID() != null && !service.isDefaultUser()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Handle when a mouse button is double clicked. Will sign out if there is
	 * a non-default user signed in, otherwise prompts for sign in
	 */
	private void handleMouseDoubleClick() {
		IPermissionsService service = getPermissionsService();
		
		if (service == null) {
			return;
		}
		
		if (isSignedInNonDefault(service)) {
			service.signOut(true);
		} else {
			service.promptForSignIn(true);
		}
	}
	
	private void handleMouseDown() {
		AbstractPermissionsServiceWithTimeout permissionsService = getPermissionsServiceWithTimeout();
		
		if (permissionsService == null) {
			return;
		}
		
		// Pinging resets the timeout, and the refresh then shows the new remaining time.
		permissionsService.pingActiveUser();
		
        refreshLabel();
	}

	@Override
	public void userChanged(IPermissionsService service, IUser newUser) {
		// Events before the label exists are ignored. The starting user is read in init instead.
		if (label != null) {
			activeUser = newUser;
			defaultUser = service.isDefaultUser();
			refreshLabel();
		}
	}
	
	private void updateBackground() {
		// A local copy, so the yellow and red bands can rescale the bar without changing the
		// stored total.
		long currentTotalTimeout = totalTimeout;
		
		try {
			Color controlBackground = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			
			Color activeBackground = null;
			
			if (currentTotalTimeout > 0) {
				// Above 60 s the bar is scaled to the full timeout. Between 10 s and 60 s it is
				// yellow, scaled to 60000 (30000 left gives 50%). At 10 s or less it is red,
				// scaled to 10000 (5000 left gives 50%).
				if (timeoutRemaining > 60000) {
					activeBackground = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
				} else if (timeoutRemaining > 10000) {
					activeBackground = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
					currentTotalTimeout = 60000;
				} else {
					activeBackground = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
					currentTotalTimeout = 10000;
				}
			}
			
			// No timeout, the default user or an expired timeout shows the plain widget
			// background.
			if (currentTotalTimeout <= 0 || defaultUser || timeoutRemaining <= 0) {
				label.setBackground(controlBackground);
			} else {
				// Example: total 300000 and 150000 remaining gives 50.
				int percentRemaining = (int) ((timeoutRemaining/(double)currentTotalTimeout) * 100);
				
				// At 100 or more, for example a freshly reset timer, the bar is full.
				label.setBackground(new Color[] { activeBackground, null },
									new int[] { Math.min(percentRemaining, 100) },
									false);
			}
		} catch (Exception e) {
			// Display.getCurrent is non-null here only because refreshLabel runs this on the UI
			// thread.
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the label with the currently active user, if such a user exists.  
	 * Adds a space on the end for some extra padding.
	 */
	protected void refreshLabel() {
		// Off the UI thread the refresh is reposted asynchronously, and dropped if the workbench
		// is not running.
		if (!ensureUiThreadForRefresh()) {
			return;
		}
		
		// The label may have been disposed before a reposted refresh runs.
		if (!isControlUsable()) {
			return;
		}
	
		updateUserAndTimeouts();
		updateBackground();
		
		relayoutParent();
	}
	
	private boolean ensureUiThreadForRefresh() {
		if (Display.getCurrent() != null) {
			return true;
		}
		
		if (PlatformUI.isWorkbenchRunning()) {
			Display.getDefault().asyncExec(this::refreshLabel);
		}
		
		return false;
	}
	
	private boolean isControlUsable() {
		return control != null
				&& !control.isDisposed()
				&& label != null
				&& !label.isDisposed();
	}

	private void updateUserAndTimeouts() {
		// A local copy, because userChanged can replace activeUser.
		IUser currentUser = activeUser;
		
		if (currentUser != null) {
			this.label.setText("Current User: " + currentUser.getDisplayName() + " ");

			AbstractPermissionsServiceWithTimeout permissionsService = getPermissionsServiceWithTimeout();

			// With no timeout-capable service the previous timeout values are kept.
			if (permissionsService != null) {
				timeoutRemaining = permissionsService.getTimeoutRemaining();
				totalTimeout = permissionsService.getTotalTimeout();
			}
		} else {
			this.label.setText("Current User: (none) ");
			timeoutRemaining = 0;
			totalTimeout = 0;
		}
	}
	
	private AbstractPermissionsServiceWithTimeout getPermissionsServiceWithTimeout() {
		URMActivator activator = URMActivator.getDefault();
		if (activator != null) {
			IPermissionsService service = activator.getPermissionsService();
			
			// Null unless a user is signed in and the service supports timeouts, so pings and
			// timeouts are skipped otherwise.
			if (service != null && service.getActiveUserID() != null && service instanceof AbstractPermissionsServiceWithTimeout) {
				return (AbstractPermissionsServiceWithTimeout) service;
			}
		}
		
		return null;
	}

	private void relayoutParent() {
		Composite parent = control.getParent();
		if (parent != null && !parent.isDisposed()) {
			// The text width changes, so the parent is laid out again to resize the trim.
			parent.layout(true);
		}
	}

}
