/*
 * Builds a preference page whose radio buttons choose between remembering nothing and remembering
 * the last user ID. A third choice, signing in automatically with a stored user ID, password and
 * data source, appears only when the login preferences report isSecure(), and a timeout choice is
 * offered in every case. init() fetches the shared login preferences from the OSGi service
 * registry, then createContents() builds the widgets and calls loadPrefs() to copy the stored
 * values into them. Selecting a radio button re-runs updateAutoLoginControls(), performOk() maps
 * the widgets back onto the preferences and saves them, and performDefaults() shows defaults
 * without saving.
 */
package com.tallarix.urm.rice.preferences;

import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.framework.ServiceReference;

/**
 * Preferences page used to manage the user's remember and auto-login settings.
 */
public class LoginPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Set only in init(). While it is null, createContents() skips the auto-login controls and
	 * loadPrefs(), performOk() and performDefaults() do nothing.
	 */
	private AbstractLoginPreferences prefs;

	/**
	 * The radio buttons share one parent, so SWT keeps at most one selected; autoLoginButton stays
	 * null unless the preferences are secure, and that null is the guard every method checks
	 * before touching the auto-login widgets.
	 */
	private Button rememberNothingButton;
	private Button rememberButton;
	private Button autoLoginButton;

	/**
	 * Created only together with autoLoginButton, so they are null whenever it is.
	 */
	private Label userIDLabel;
	private Text userIDText;
	private Label passwordLabel;
	private Text passwordText;

	/**
	 * Always created, and loadPrefs() uses it as the marker that the controls exist and are not
	 * yet disposed.
	 */
	private ComboViewer timeout;

	/**
	 * Its input stays null unless the permissions service supports multiple sources.
	 */
	private ComboViewer sources;

	/**
	 * Constructor.
	 */
	public LoginPreferencesPage() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param title the page title
	 */
	public LoginPreferencesPage(String title) {
		super(title);
	}

	/**
	 * Constructor.
	 * 
	 * @param title the page title
	 * @param image the image for the page
	 */
	public LoginPreferencesPage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 * 
	 * @param parent the parent composite
	 * @return the main control
	 */
	@Override
	protected Control createContents(Composite parent) {
		// create the controls
		Label label;
		// One listener is shared by all radio buttons, so any change of choice re-evaluates which
		// auto-login widgets are enabled.
		SelectionListener selectionListener = new SelectionAdapter() {
			/**
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 * 
			 * @param e the event
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateAutoLoginControls();
			}
		};
		Composite prefComposite = new Composite(parent, SWT.NONE);
		// Radio buttons and the separator span all three columns, labelled combos take one label
		// column plus two, and each text row adds an empty label in the third column so the grid
		// stays aligned.
		GridLayout gl = new GridLayout(3, false);
		prefComposite.setLayout(gl);

		rememberNothingButton = new Button(prefComposite, SWT.RADIO);
		rememberNothingButton.setText("Remember nothing");
		rememberNothingButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 3, 1));

		rememberButton = new Button(prefComposite, SWT.RADIO);
		rememberButton.setText("Remember last user ID");
		rememberButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 3, 1));

		// A null prefs here means init() found no helper service, so the page shows only the two
		// remember choices and the timeout.
		if ((prefs != null) && prefs.isSecure()) {
			autoLoginButton = new Button(prefComposite, SWT.RADIO);
			autoLoginButton.setText("Sign me in automatically");
			autoLoginButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 3, 1));

			label = new Label(prefComposite, SWT.NONE);
			label.setText("Data Source:");
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

			sources = new ComboViewer(prefComposite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
			sources.setContentProvider(new ArrayContentProvider());
			IPermissionsService service = URMActivator.getDefault().getPermissionsService();
			// Without a multiple-source service the combo gets no input, so loadPrefs() selects
			// nothing and performOk() stores no data source.
			if ((service != null) && (service instanceof IMultipleSourceService)) {
				sources.setInput(((IMultipleSourceService) service).getSources());
			}
			sources.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

			label = new Label(prefComposite, SWT.NONE);
			label.setText(""); //$NON-NLS-1$
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

			userIDLabel = new Label(prefComposite, SWT.NONE);
			userIDLabel.setText("User ID:");
			userIDLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

			userIDText = new Text(prefComposite, SWT.BORDER | SWT.SINGLE);
			userIDText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

			label = new Label(prefComposite, SWT.NONE);
			label.setText(""); //$NON-NLS-1$
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

			passwordLabel = new Label(prefComposite, SWT.NONE);
			passwordLabel.setText("Password:");
			passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

			passwordText = new Text(prefComposite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

			label = new Label(prefComposite, SWT.NONE | SWT.SEPARATOR | SWT.HORIZONTAL);
			label.setText(""); //$NON-NLS-1$
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		}

		label = new Label(prefComposite, SWT.NONE);
		label.setText("Timeout:");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

		timeout = new ComboViewer(prefComposite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		timeout.setContentProvider(new ArrayContentProvider());
		timeout.setInput(AbstractLoginPreferences.TimeoutValue.TIMEOUT_OPTIONS);
		timeout.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		label = new Label(prefComposite, SWT.NONE);
		label.setText(""); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// Runs once every control exists; an earlier call from init() returns early while timeout
		// is still null.
		loadPrefs();

		if (autoLoginButton != null) {
			autoLoginButton.addSelectionListener(selectionListener);
		}
		rememberButton.addSelectionListener(selectionListener);
		rememberNothingButton.addSelectionListener(selectionListener);

		return prefComposite;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 * 
	 * @param workbench the workbench
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Looks up the helper by interface name; if no service is registered, prefs stays null and
		// the page works in its reduced form.
		ServiceReference ref = URMActivator.getDefault().getBundle().getBundleContext()
				.getServiceReference(IURMServiceHelper.class.getName());
		if (ref != null) {
			IURMServiceHelper helper = (IURMServiceHelper) URMActivator.getDefault().getBundle().getBundleContext()
					.getService(ref);
			if (helper != null) {
				prefs = helper.getLoginPreferences();
			}
			URMActivator.getDefault().getBundle().getBundleContext().ungetService(ref);
		}

		if (prefs != null) {
			// At this point timeout is normally still null, so this returns early unless the
			// controls already exist.
			loadPrefs();
		}
	}

	/**
	 * Updates the controls that set auto-login data.
	 */
	public void updateAutoLoginControls() {
		if (autoLoginButton != null) {
			// Each auto-login widget is enabled exactly when auto sign-in is selected, e.g.
			// choosing Remember last user ID disables user ID, password and data source.
			userIDText.setEnabled(autoLoginButton.getSelection());
			userIDLabel.setEnabled(autoLoginButton.getSelection());
			passwordText.setEnabled(autoLoginButton.getSelection());
			passwordLabel.setEnabled(autoLoginButton.getSelection());
			sources.getControl().setEnabled(autoLoginButton.getSelection());
		}
	}

	/**
	 * Loads in the current values to the controls (doesn't save options).
	 */
	public void loadPrefs() {
		// Returns without preferences, until createContents() has built the controls, and again
		// once they are disposed.
		if ((prefs == null) || (timeout == null) || timeout.getControl().isDisposed()) {
			return;
		}

		if (autoLoginButton != null) {
			autoLoginButton.setSelection(prefs.isAutoLogin());

			// A null user ID or password is shown as an empty field, since SWT's Text.setText
			// rejects null.
			userIDText.setText((prefs.getUserID() == null) ? "" : prefs.getUserID()); //$NON-NLS-1$
			passwordText.setText((prefs.getPassword() == null) ? "" : prefs.getPassword()); //$NON-NLS-1$

			Object input = sources.getInput();
			// The loop matches the stored data source against each provider's source ID; with no
			// match, or no stored source, the service's active source is selected instead.
			if (input instanceof IDataSourceProvider[]) {
				boolean sourceSet = false;
				for (IDataSourceProvider provider : (IDataSourceProvider[]) input) {
					if (provider.getSourceID().equals(prefs.getDataSource())) {
						sources.setSelection(new StructuredSelection(provider));
						sourceSet = true;
						break;
					}
				}

				if (!sourceSet) {
					IPermissionsService service = URMActivator.getDefault().getPermissionsService();
					if ((service != null) && (service instanceof IMultipleSourceService)) {
						sources.setSelection(new StructuredSelection(((IMultipleSourceService) service).getActiveSource()));
					}
				}
			}
		}
		// The viewer selects the value only if it equals one of TIMEOUT_OPTIONS; otherwise the
		// combo shows no selection.
		timeout.setSelection(new StructuredSelection(prefs.getTimeout()));

		rememberButton.setSelection(prefs.isRememberUserID());
		rememberNothingButton.setSelection(prefs.isRememberNothing());

		updateAutoLoginControls();
	}

	/**
	 * Saves the data currently in the controls.
	 */
	@Override
	public boolean performOk() {
		// Without preferences nothing can be saved, and returning false refuses the OK request.
		if (prefs == null) {
			return false;
		}

		// Auto sign-in is checked first, then Remember nothing; any other state, including no
		// radio selected, is saved as remember.
		if ((autoLoginButton != null) && autoLoginButton.getSelection()) {
			prefs.setRememberType("auto");
			prefs.setUserID(userIDText.getText());
			prefs.setPassword(passwordText.getText());

			// Only a selected IDataSourceProvider is stored; an empty selection leaves the
			// previous data source in prefs.
			ISelection sel = sources.getSelection();
			if (sel instanceof IStructuredSelection) {
				Object elem = ((IStructuredSelection) sel).getFirstElement();
				if (elem instanceof IDataSourceProvider) {
					prefs.setDataSource((IDataSourceProvider) elem);
				}
			}
		} else if (rememberNothingButton.getSelection()) {
			prefs.setRememberType("nothing");
		} else {
			prefs.setRememberType("remember");
		}

		// The timeout is written whichever remember type was chosen, but only if the combo holds a
		// TimeoutValue.
		ISelection sel = timeout.getSelection();
		if (sel instanceof IStructuredSelection) {
			Object elem = ((IStructuredSelection) sel).getFirstElement();
			if (elem instanceof AbstractLoginPreferences.TimeoutValue) {
				prefs.setTimeoutValue((AbstractLoginPreferences.TimeoutValue) elem);
			}
		}

		prefs.save();

		return super.performOk();
	}

	/**
	 * Restores the defaults.
	 */
	@Override
	protected void performDefaults() {
		if (prefs == null) {
			return;
		}

		// Resets the in-memory preferences and shows them; they reach the store only if the user
		// then presses OK or Apply.
		prefs.reloadDefaults();
		loadPrefs();

		super.performDefaults();
	}

	/**
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}
}
