package com.tallarix.urm.rice.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectListenerManager;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.actions.SetActiveSourceAction;
import com.tallarix.urm.rice.internal.URMActivator;

import javax.naming.NamingException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;

/**
 * Implementation of a tree object for representing a data source.  It reports
 * whether or not this particular data source is available for connection,
 * and also keeps a separate field representing whether or not we've considered this data 
 * source to be the source for the active user, in the case where we have multiple
 * authentication sources involved.
 */
public class URMTreeObject extends StatusTreeParent implements IImageDescriptorProvider, 
															  IRemovableTreeObject,
															  IToolTipProvider,
															  IActionProvider, 
															  IConditionallyPersistableElement,
															  IIdentifiableObject,
															  IUpdateableConnectable {
	
	/*
	 * Hashes based just on the data source ID.
	 */
	@Override
	public int hashCode() {
		// Hash uses only the data source ID, matching equals, so objects for the same source
		// collide in hashed collections.
		return getPrimaryIdentifier().hashCode();
	}
	
	/*
	 * Compares based just on the data source ID.
	 */
	@Override
	public boolean equals(Object obj) {
		// The two-way isInstance check means only objects of exactly the same class can be equal,
		// which keeps equals symmetric across subclasses.
		if (obj == null 
				|| !this.getClass().isInstance(obj) 
				|| !obj.getClass().isInstance(this)) {
			
			return false;
		}
		
		if (getPrimaryIdentifier().equals(((IIdentifiableObject)obj).getPrimaryIdentifier())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Volatile so a provider swapped by updateDataSource on one thread is seen by readers on other
	 * threads, most of which read it without locking.
	 */
	private volatile IDataSourceProvider provider;
	private boolean activeSource;
	private IdentifiableObjectListenerManager listenerManager = null;
	
	/**
	 * Instantiates a new URM data source tree object for the given provider and registers it.
	 * @param provider data source provider to represent
	 */
	public URMTreeObject(IDataSourceProvider provider) {
		super(false);
		this.provider = provider;
		// Registering calls updateSourceState, which fires a status change before listenerManager
		// is assigned, so nothing on that path may use listenerManager. A registry entry already
		// under the same source ID is replaced.
		URMTreeObjectRegistry.getRegistry().addTreeObject(this);
		this.listenerManager  = new IdentifiableObjectListenerManager(this);
		IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().addIdentifiableObject(this);
	}
	
	/**
	 * Updates the data source used by this URMTreeObject to a new value
	 * @param provider new data source provider to use.
	 */
	public void updateDataSource(IDataSourceProvider provider) {
		// After this the primary identifier, hashCode and equals all follow the new provider's
		// source ID.
		this.provider = provider;
		// With no running activator the active flag keeps its previous value.
		if (URMActivator.getDefault() != null) {
			updateSourceState(URMActivator.getDefault().getPermissionsService());
		}
	}

	/**
	 * Retrieves the data source provider for this data source.
	 * @return data source provider
	 */
	public IDataSourceProvider getDataSource() {
		return provider;
	}
	
	/**
	 * Called to update whether or not this data source is the active data source for the permissions service passed in
	 * as an argument
	 * @param service
	 */
	public void updateSourceState(IPermissionsService service) {
		if (service instanceof IMultipleSourceService) {
			// Active only when the service supports multiple sources and its active source equals
			// this provider.
			setActiveSource(provider.equals(((IMultipleSourceService)service).getActiveSource()));
		} else {
			setActiveSource(false);
		}
	}

	@Override
	public String getDisplayName() {
		return provider.getDisplayName();
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		if (isActiveSource()) {
			return URMActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/privilege_16.png");
		}
		return URMActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice", "images/privilege_16_dis.png");
	}
	
	/**
	 * Cleans up the tree object.  Notifies listeners, unregisters the object and closes
	 * the data source provider.
	 */
	public void close() {
		// Listeners hear about the close before they are dropped, and the registry entry goes
		// before the provider is closed, so a lookup never hands out an object whose provider is
		// closed.
		listenerManager.fireObjectClosed(this);
		listenerManager.removeAllListeners();
		synchronized (this) {
			URMTreeObjectRegistry.getRegistry().removeTreeObject(this);
			if (provider != null) {
				provider.close();
			}
		}
		// The closed event goes out last, after unregistering and closing.
		this.fireClosed(this);
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}
	
	@Override
	public String getToolTipText() {
		if (isActiveSource()) {
			return "Active Source";
		}
		return "Inactive";
	}
	
	@Override
	public IAction getDefaultAction() {
		// An active source has nothing to switch to, so it has no default action.
		if (!isActiveSource()) {
			return new SetActiveSourceAction(provider);
		}
		return null;
	}
	
	@Override
	public void saveState(IMemento memento) {
		// Only connection-settings providers are saved, under a "connectionSettings" child of the
		// memento.
		if (isPersistable() && provider instanceof CSDataSourceProvider) {
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(((CSDataSourceProvider)provider).getConnectionSettings());
			csp.saveState(memento.createChild("connectionSettings"));
		}
	}
	
	@Override
	public boolean isPersistable() {
		return provider instanceof CSDataSourceProvider;
	}

	@Override
	public String getFactoryId() {
		return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
	}

	/**
	 * Returns true if this tree object tracks the current data source
	 * @return whether this is the active source
	 */
	public boolean isActiveSource() {
		return activeSource;
	}

	/**
	 * Sets a value for whether or not this tree object tracks the current data source
	 * @param activeSource whether or not to set the current source to true
	 */
	public void setActiveSource(boolean activeSource) {
		this.activeSource = activeSource;
		// Fires even when the value is unchanged, with status and message already computed from
		// the new flag.
		this.getStatusListenerManager().fireStatusChanged(this, this.getStatus(), this.getStatusMessage());
	}

	@Override
	public void addIdentifiableObjectListener(IIdentifiableObjectListener listener) {
		this.listenerManager.addListener(listener);
	}

	@Override
	public String getDescription() {
		return this.getDisplayName();
	}

	@Override
	public Object getObject() {
		return this;
	}

	@Override
	public String getPrimaryIdentifier() {
		return this.provider.getSourceID();
	}

	@Override
	public String[] getSecondaryIdentifiers() {
		// Returns null, not an empty array.
		return null;
	}

	@Override
	public void removeIdentifiableObjectListener(IIdentifiableObjectListener listener) {
		this.listenerManager.removeListener(listener);
	}
	
	
	/**
	 * Checks if this tree object represents the active source, and the system hasn't been 
	 * initialised yet.
	 * @return true if active and uninitialised
	 */
	protected boolean isActiveAndUninitialised() {
		IPermissionsService permService = URMActivator.getDefault().getPermissionsService();
		// With no permissions service this never reports uninitialised.
		if (permService != null && this.isActiveSource()) {
			return !permService.isSystemInitialised();
		}
		
		return false;
	}
	
	/**
	 * The status for a source tree parent is:
	 *  0 if it is the active source.
	 *  1 if it is not the active source.
	 *  2 if the source is unavailable, or it is the active source but not initialised.
	 */
	@Override
	public int getStatus() {
		// Unavailability outranks everything else. getStatusMessage checks the same conditions in
		// the same order, so keep the two in step.
		if (!provider.isAvailable() || isActiveAndUninitialised()) {
			return 2;
		}
		
		if (!isActiveSource()) {
			return 1;
		}
		
		return 0;
	}

	/**
	 * The status message varies depending on what status we are in
	 */
	@Override
	public String getStatusMessage() {
		if (!provider.isAvailable()) {
			return "Data source unavailable";
		}
		
		if (isActiveAndUninitialised()) {
			return "Data source is not initialised";
		}
		
		if (!isActiveSource()) {
			return this.getDisplayName() + " is not the current data source";
		}
		
		// Status 0 has no message.
		return null;
	}
	
	/**
	 * Updates the data source of this tree object from the new connection settings.
	 */
	@Override
	public boolean updateConnectionSettings(ConnectionSettings newSettings) {
		// A failed lookup leaves the current provider in place and returns false.
		try {
			CSDataSourceProvider dsp = CSDataSourceProvider.getDataSourceProvider(newSettings);
			if (dsp != null) {
				updateDataSource(dsp);
			}
		} catch (NumberFormatException | NamingException e) {
			return false;
		}
		return true;
	}

}
