/*
 * Shows a four-field form for changing a password: username, current password, new password and
 * confirmation. Callers prefill values through the setters before open, and createDialogArea
 * copies them into the text widgets with valsToUI, which also picks the field that gets focus.
 * When the dialog area is disposed on close, uiToVals copies the typed text back into the string
 * fields, so the getters keep working after the widgets are gone. The title image is created on
 * the first createContents and kept until dispose is called, so the same instance can be opened
 * again and again.
 */
package com.tallarix.urm.rice.internal;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangePasswordDialog extends TitleAreaDialog {
	/**
	 * Created lazily in createContents and reused on later openings; released only by dispose, not
	 * by close.
	 */
	private Image titleImage;
	/**
	 * Highest enforced password length.
	 */
	private static final int MAX_PASSWORD_LENGTH = 255;
	private Text usernameWidget;
	private Text passwordWidget;
	private Text newPasswordWidget;
	private Text confirmPasswordWidget;
	
	/**
	 * These strings outlive the widgets: they are read by valsToUI on creation and written by
	 * uiToVals on disposal, whatever button closed the dialog.
	 */
	private String username;
	private String password;
	private String newPassword;
	private String confirmPassword;
	
	public ChangePasswordDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The superclass must build the shell, title area and dialog area first, because setTitle,
		// setMessage and getShell act on those controls.
		Control contents = super.createContents(parent);
		setTitle("");
		setTitle("Change Password");
		getShell().setText("Change Password");
		setMessage("",IMessageProvider.INFORMATION);
		setMessage("Please select choose and confirm a new password.",IMessageProvider.INFORMATION);
		// createImage(true) yields the platform's missing-image placeholder instead of null when
		// the file cannot be loaded, so setTitleImage always gets an image.
		if (titleImage == null) {
			titleImage = URMActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/login-image.gif").createImage(true);
		}
		this.setTitleImage(titleImage);
		return contents;
	}
	
	/**
	 * close does not call this, so the owner must call it after the last open; it nulls the field
	 * so a later open would create a fresh image.
	 */
	public void dispose() {
		if (titleImage != null && !titleImage.isDisposed()) {
			titleImage.dispose();
			titleImage = null;
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Without this listener the getters would return only the prefilled values, since widget
		// text is unreachable once the dialog closes.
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
		label.setText("&Current Password:");
		label.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
		passwordWidget = new Text(dialogContents, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		passwordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		
		label = new Label(dialogContents, SWT.NONE);
		label.setText("&New Password:");
		label.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
		newPasswordWidget = new Text(dialogContents, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		// Only the new and confirm fields are capped at 255 characters; username and current
		// password have no limit.
		newPasswordWidget.setTextLimit(MAX_PASSWORD_LENGTH);
		newPasswordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		
		label = new Label(dialogContents, SWT.NONE);
		label.setText("&Confirm:");
		label.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false, 1, 1));
		confirmPasswordWidget = new Text(dialogContents, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		confirmPasswordWidget.setTextLimit(MAX_PASSWORD_LENGTH);
		confirmPasswordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		
		
		// This must run after all four widgets exist, because valsToUI writes to each of them.
		valsToUI();
		return retContents;
	}
	protected void uiToVals() {
		username = usernameWidget.getText();
		password = passwordWidget.getText();
		newPassword = newPasswordWidget.getText();
		confirmPassword = confirmPasswordWidget.getText();
	}
	protected void valsToUI() {
		usernameWidget.setText(this.username == null?"":this.username);
		passwordWidget.setText(this.password == null?"":this.password);
		newPasswordWidget.setText(this.newPassword == null?"":this.newPassword);
		confirmPasswordWidget.setText(this.confirmPassword == null?"":this.confirmPassword);
		// Focus goes to the first empty field in order: username, current, new, then confirm. When
		// all four are filled, the confirm text gets the focus and is selected for retyping.
		if (!usernameWidget.getText().isEmpty()) {
			// Example: with username and current password prefilled but the new one empty, this
			// focus is replaced by the one on the new password field below.
			passwordWidget.setFocus();
			if (!passwordWidget.getText().isEmpty()) {
				if (!newPasswordWidget.getText().isEmpty()) {
					if (!confirmPasswordWidget.getText().isEmpty()) {
						confirmPasswordWidget.setFocus();
						confirmPasswordWidget.selectAll();
					} else {
						confirmPasswordWidget.setFocus();
					}
				} else {
					newPasswordWidget.setFocus();
				}
			} else {
				passwordWidget.setFocus();
			}
		} else {
			usernameWidget.setFocus();
		}
	}
	/**
	 * These return null if the value was never set and the dialog never opened; after a close they
	 * hold the typed text, which may be empty strings.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getNewPassword() {
		return newPassword;
	}
	
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
	
	public String getConfirmPassword() {
		return confirmPassword;
	}
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
}
