package com.tallarix.urm.rice.actions;

import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * An action for changing the currently active source.
 */
public class SetActiveSourceAction extends Action {
	/**
	 * Constructor.
	 * @param source source to activate
	 */
	public SetActiveSourceAction(IDataSourceProvider source) {
		this.source = source;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// An unavailable source is reported to the user and not activated. A null source skips
		// this check entirely.
		if (source != null && !source.isAvailable()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Source Unavailable", source.getDisplayName() + " is not currently available.  Please check the configuration settings and try again.");
			return;
		}
		IPermissionsService service = URMActivator.getDefault().getPermissionsService();
		// Switching needs a source and a service that supports multiple sources. Without them, run
		// has no effect.
		if (source != null && service instanceof IMultipleSourceService) {
			((IMultipleSourceService) service).setActiveSource(source.getSourceID());
		}
	}
	
	/**
	 * Source to change to.
	 */
	private IDataSourceProvider source = null;
}
