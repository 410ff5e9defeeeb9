package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * Login dialog. It ends with OK, with CANCEL (also forced when the workbench or parent shell
 * closes), or with DEFAULT_USER. Field values mirror the widgets through valsToUI and uiToVals, as
 * in ChangePasswordDialog.
 */
public class LoginDialog extends TitleAreaDialog  {
	/** Dialog code (returned from {@link #getReturnCode()} if the default user is to be used. */
	public static final int DEFAULT_USER = 2;
	
	/**
	 * Callback for when the server association changes based on combo box changes.
	 */
	public interface IServerChangeListener {
		/**
		 * Called when the server association changes based on combo box changes.
		 * @param server newly selected server
		 */
		public void serverSelectionDidChange(IDataSourceProvider server);
	}
	
	protected Image titleImage;
	
	private Text usernameWidget;
	private Text passwordWidget;
	private Button changePasswordButton;
	private Button defaultUserButton;
	private ComboViewer serverCombo;
	
	private String username;
	private String password;
	private IDataSourceProvider server;
	private IPermissionsService service;
	private IWorkbench wb;
	/** Listener for server selection changes. */
	private IServerChangeListener serverChangeListener;
	/** Cancels this dialog when the parent shell closes; removed again in dispose. */
	private ShellAdapter parentShellListener;
	
	/** Closes this dialog when the workbench shuts down. */
	private IWorkbenchListener wbListen = new IWorkbenchListener() {
		// Always returns true, so this dialog never vetoes shutdown. CANCEL is set before closing
		// so callers see a cancelled login.
		public boolean preShutdown(IWorkbench workbench, boolean forced) {
			// workbench is shutting down — kill this dialog
			if (LoginDialog.this.getShell() != null && !LoginDialog.this.getShell().isDisposed()) {
				LoginDialog.this.setReturnCode(CANCEL);
				LoginDialog.this.close();
			}
			return true;
		}
		public void postShutdown(IWorkbench workbench) {
			// do nothing
		}
	};
	
	/**
	 * Constructor.
	 * @param parentShell parent shell for the dialog to prepare
	 * @param service permissions service to use (the server options will be sourced
	 * 		  from here as well)
	 * @param serverChangeListener listener that will be notified if the currently active
	 * 		  server choice changes (can be <code>null</code>)
	 */
	public LoginDialog(Shell parentShell, IPermissionsService service, IServerChangeListener serverChangeListener) {
		super(parentShell);
		// add for shutdown
		this.wb = PlatformUI.getWorkbench();
		// Registered for every instance and removed only in dispose, which runs from close.
		wb.addWorkbenchListener(wbListen);
		if (parentShell != null) {
			// Closing the parent window cancels this dialog rather than leaving it open without a
			// parent.
			parentShell.addShellListener(parentShellListener = new ShellAdapter() {
				public void shellClosed(ShellEvent e) {
					// window is shutting down — kill this dialog
					if (LoginDialog.this.getShell() != null && !LoginDialog.this.getShell().isDisposed()) {
						LoginDialog.this.setReturnCode(CANCEL);
						LoginDialog.this.close();
					}
				}
			});
		}
		this.serverChangeListener = serverChangeListener;
		this.service = service;
	}
	
	/**
	 * Get the permissions service in use for this dialog.
	 * @return permissions service
	 */
	public IPermissionsService getPermissionsService() {
		return this.service;
	}
	
	protected void valsToUI() {
		this.usernameWidget.setText(this.username == null?"":this.username);
		this.passwordWidget.setText(this.password == null?"":this.password);
		if (this.server != null) {
			this.serverCombo.setSelection(new StructuredSelection(this.server));
		}
		if (!this.usernameWidget.getText().isEmpty()) {
			this.passwordWidget.setFocus();
			if (!this.passwordWidget.getText().isEmpty()) {
				this.passwordWidget.selectAll();
			}
		} else {
			this.usernameWidget.setFocus();
		}
		this.refreshChangePasswordButton();
	}
	
	protected void uiToVals() {
		this.username = this.usernameWidget.getText();
		this.password = this.passwordWidget.getText();
		// There is no server combo without a multiple-source service.
		ISelection sel = (this.serverCombo == null) ? null : this.serverCombo.getSelection();
		if (sel instanceof IStructuredSelection) {
			this.server = (IDataSourceProvider) ((IStructuredSelection) sel).getFirstElement();
		}
		// Must run after server is read from the combo, because fixUsername depends on it. The
		// widget is rewritten so the appended domain is visible.
		this.username = fixUsername(this.username);
		this.usernameWidget.setText(this.username);
	}
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setTitle("");
		setTitle("Login to DashBoard");
		getShell().setText("Login to DashBoard");
		setMessage("",IMessageProvider.INFORMATION);
		setMessage("Please enter your username and password to continue.",IMessageProvider.INFORMATION);
		if (titleImage == null) {
			titleImage = URMActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/login-image.gif").createImage(true);
		}
		this.setTitleImage(titleImage);
		// The dialog area already ran valsToUI before the button bar existed. This second call
		// runs once the buttons exist, so the change-password button gets its enabled state.
		valsToUI();
		return contents;
	}
	
	/**
	 * Clearing the listener stops server-change notifications after close.
	 */
	private void dispose() {
		if (serverChangeListener != null) {
			this.serverChangeListener = null;
		}
		if (titleImage != null && !titleImage.isDisposed()) {
			titleImage.dispose();
			titleImage = null;
		}
		if (wb != null) {
			wb.removeWorkbenchListener(wbListen);
		}
		if (parentShellListener != null && !getParentShell().isDisposed()) {
			getParentShell().removeShellListener(parentShellListener);
		}
	}
	
	@Override
	public boolean close() {
		dispose();
		return super.close();
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK, default user and change password buttons
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Dialog.buttonPressed ignores ids other than OK and Cancel, so this listener sets the
		// return code and closes.
		defaultUserButton = createButton(parent, DEFAULT_USER, "Default User", false);
		defaultUserButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
			public void widgetSelected(SelectionEvent e) {
				loginAsDefaultUser();			
			}
		});
		// Pressing this runs changePassword and leaves the login dialog open.
		changePasswordButton = createButton(parent, 10, "Change Password", false);
		changePasswordButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
			public void widgetSelected(SelectionEvent e) {
				changePassword();			
			}
		});
	}
	
	/**
	 * Fix up the username to make sure that the user does not need to include
	 * information about the user domain.  If the <code>username</code> is <code>null</code>
	 * or already contains an <code>'@'</code> then <code>username</code> is
	 * returned unchanged.  If there is no server, no user source, no user domain, or one that is empty,
	 * <code>username</code> is returned unchanged.
	 * @param username username to fix
	 * @return username including the user domain where one applies
	 */
	protected String fixUsername(String username) {
		if (username != null && !username.contains("@")) {
			if (this.server != null && this.server.getUserSource() != null) {
				String userDomain = this.server.getUserSource().getUserDomain();
				if (userDomain != null && userDomain.trim().length() > 0) {
					return username + "@" + userDomain;
				}
			}
		}
		return username;
	}
	
	protected void loginAsDefaultUser() {
		setReturnCode(DEFAULT_USER);
		this.close();
	}
	
	protected void changePassword() {
		// Copies the current input first, so the change dialog starts with what is typed here.
		uiToVals();
		ChangePasswordDialog dialog = new ChangePasswordDialog(getShell());
		dialog.setUsername(getUsername());
		dialog.setPassword(getPassword());
		// Reopens on a validation failure or a rejected change, keeping the entered values. Only
		// Cancel or a successful change ends the loop.
		while (dialog.open() == OK) {
			// need to check username for update to include user domain
			dialog.setUsername(fixUsername(dialog.getUsername()));
			// The new password replaces the login password here. valsToUI shows it in the login
			// field only once validation passes.
			setPassword(dialog.getNewPassword());
			if(!validateFieldsForChangePassword(dialog)) {
				continue;
			} else {
				valsToUI();
			}
			IPermissionsService service = getPermissionsService();
			if (service.changePassword(dialog.getUsername(), dialog.getPassword(), dialog.getNewPassword())) {
				MessageDialog.openInformation(
					getShell(), 
					"Password Changed", 
					"Password for "+dialog.getUsername()+" has been updated.");
				break;
			} else {
				MessageDialog.openError(getShell(), "Update Failed", "Unable to update password for "+dialog.getUsername()+" please try again.");
				// The current password stays the login password.
				setPassword(dialog.getPassword());
				valsToUI();
			}
		}
		// ChangePasswordDialog.close does not release its title image, so it is released here.
		dialog.dispose();
	}
	
	private boolean validateFieldsForChangePassword( ChangePasswordDialog dialog){
		if (!areFieldsValid(dialog)) {
			MessageDialog.openError(
					getShell(), 
					"Error", 
					"Invalid username or password");
			return false;
		}
		return true;
	}
	
	private boolean areFieldsValid (ChangePasswordDialog dialog) {
		// Local checks run first: non-empty username and current password, and a non-empty new
		// password equal to the confirmation. Short-circuiting means the service is asked to
		// authenticate only after these pass.
		if(isFieldValid(dialog.getUsername())&&
			isFieldValid(dialog.getPassword()) &&
			doPasswordsMatch(dialog.getNewPassword(), dialog.getConfirmPassword()) &&
			isOldPasswordCorrect(dialog.getUsername(), dialog.getPassword())) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isFieldValid(String fieldText) {
		if(fieldText != null && !fieldText.isEmpty()) {
			return true;
		}else {
			return false;
		}
	}
	
	private boolean doPasswordsMatch(String newPassword,String confirmNewPassword){
		if(isFieldValid(newPassword)&&isFieldValid(confirmNewPassword)&& newPassword.equals(confirmNewPassword)){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Check to see if {@code oldPassword} is correct. 
	 * If the user is null the password failed authorization. */
	private boolean isOldPasswordCorrect(String userID,String oldPassword) {
		IPermissionsService service = getPermissionsService();
		// A non-null user means the username and current password authenticated.
		if (service.getUser(userID,oldPassword)!=null) {
			return true;
		} else {
			return false;
		}
	}
	public String getUsername() {
		return  username == null ? "":username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password == null ? "":password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public IDataSourceProvider getServer() {
		return this.server;
	}
	
	private void setServerVal(IDataSourceProvider serverVal) {
		this.server = serverVal;
		if (serverChangeListener != null) {
			serverChangeListener.serverSelectionDidChange(serverVal);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				uiToVals();
			}
		});
		Composite retContents = ((Composite) super.createDialogArea(parent));
		Composite dialogContents = new Composite(retContents, SWT.NONE);
		dialogContents.setLayoutData(new GridData(GridData.FILL_BOTH));
		dialogContents.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		dialogContents.setLayout(layout);
		
		Label label = new Label(dialogContents, SWT.NONE);
		label.setText("&Username:");
		label.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
		usernameWidget = new Text(dialogContents, SWT.SINGLE | SWT.BORDER);
		usernameWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		

		label = new Label(dialogContents, SWT.NONE);
		label.setText("&Password:");
		label.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
		passwordWidget = new Text(dialogContents, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		passwordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		
		IPermissionsService service = getPermissionsService();
		if (service instanceof IMultipleSourceService) {
			label = new Label(dialogContents, SWT.HORIZONTAL | SWT.SEPARATOR);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			
			label = new Label(dialogContents, SWT.NONE);
			label.setText("Server:");
			label.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
			
			Composite sourceComposite = new Composite(dialogContents, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns = 2;
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			sourceComposite.setLayout(layout);
			serverCombo = new ComboViewer(sourceComposite, SWT.READ_ONLY);
			serverCombo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
			serverCombo.setContentProvider(new ArrayContentProvider());
			IDataSourceProvider[] sources = getValidSources();
			// Case-insensitive by display name, e.g. "alpha" sorts before "Beta".
			Arrays.sort(sources, new Comparator<IDataSourceProvider>() {
				public int compare(IDataSourceProvider o1, IDataSourceProvider o2) {
					return (o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()));
				}
			});
			serverCombo.setInput(sources);
			// Falls back to the service's active source only when no server was set before
			// opening.
			if (sources != null && sources.length > 0 && this.server == null) {
				this.server = ((IMultipleSourceService) service).getActiveSource();
			}
			// Every selection change goes through refreshChangePasswordButton, which also records
			// the server and notifies serverChangeListener.
			serverCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					refreshChangePasswordButton();
				}
			});
			Button refreshButton = new Button(sourceComposite, SWT.PUSH);
			refreshButton.setText("Refresh");
			refreshButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			refreshButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					IPermissionsService service = getPermissionsService();
					if (service instanceof IMultipleSourceService) {
						// Saves the current input and selection first, so they survive the combo
						// input being replaced.
						uiToVals();
						// force the source to be reloaded
						IMultipleSourceService msService = (IMultipleSourceService) service;
						// Uses the full source list, without the tree filtering that
						// getValidSources applies at creation.
						IDataSourceProvider[] sources = msService.getSources();
						serverCombo.setInput(sources);
						if (sources != null && sources.length > 0 && server == null) {
							server = msService.getActiveSource();
						}
						if (server != null) {
							serverCombo.setSelection(new StructuredSelection(server));
						}
					}
				}
			});
			sourceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}
		
		valsToUI();
		return retContents;
	}
	
	/**
	 * Get the valid sources.  If no non-legacy sources are present then the source
	 * list is returned unaltered.  Otherwise a new array is returned that contains
	 * only the sources represented in the tree.
	 * @return valid sources
	 */
	private IDataSourceProvider[] getValidSources() {
		IMultipleSourceService msService = (IMultipleSourceService) service;
		IDataSourceProvider[] sources = msService.getSources();
		// If any non-legacy source exists, only sources with a node in the tree are offered. An
		// all-legacy list passes unchanged.
		if (rpmInTree(sources)) {
			return validateSources(sources);
		}
		return sources;
	}
	
	/**
	 * Validate an array of sources.  A source is considered valid if it is
	 * represented in the tree.  A new array is returned, which may be empty
	 * if none of the sources are valid.
	 * @param sourceList sources to validate
	 * @return valid sources
	 */
	private IDataSourceProvider[] validateSources(IDataSourceProvider[] sourceList) {
		List<IDataSourceProvider> validSources = new LinkedList<IDataSourceProvider>();
		for (IDataSourceProvider source : sourceList) {
			if (URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj(source.getSourceID()) != null) {
				// this source provider is represented in the tree — treat that as valid!
				validSources.add(source);
			}
		}
		
		// May be empty when no source has a tree node.
		return validSources.toArray(new IDataSourceProvider[validSources.size()]);
	}
	
	/**
	 * Check to see if a non-legacy source is in the specified list.
	 * @param list list to check
	 * @return <code>true</code> if a non-legacy source is in the specified
	 * 		   list, and <code>false</code> otherwise
	 */
	private boolean rpmInTree(final IDataSourceProvider[] list) {
		for (final IDataSourceProvider source : list) {
			CSDataSourceProvider rpmSource = (CSDataSourceProvider) source;
			if (!rpmSource.getIsLegacy()) {
				return true;
			}
		}
		return false;
	}
	
	public void refreshChangePasswordButton() {
		// sometimes we get here before the button is created
		// so we do this little bit of guarding to prevent exceptions
		// (bad to have exceptions in a login dialog, no?)
		if (changePasswordButton == null) {
			return;
		}
		ISelection sel = (serverCombo == null) ? null : serverCombo.getSelection();
		if (sel instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection) sel).getFirstElement();
			if (first instanceof IDataSourceProvider) {
				// Enabled only for a source that is available, not closed, and has a user source
				// that is not read-only.
				changePasswordButton.setEnabled(((IDataSourceProvider) first).isAvailable() && !((IDataSourceProvider) first).isClosed() && ((IDataSourceProvider) first).getUserSource() != null && !((IDataSourceProvider) first).getUserSource().isReadOnly());
				// Keeps server in step with the combo and notifies the listener on each refresh,
				// not just on user changes.
				setServerVal((IDataSourceProvider) first);
				return;
			}
		}
		changePasswordButton.setEnabled(false);
	}
	
}
