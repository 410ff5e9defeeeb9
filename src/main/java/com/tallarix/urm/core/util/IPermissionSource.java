package com.tallarix.urm.core.util;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectInfo;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;

import java.io.IOException;
import java.util.Collection;

/**
 * A source of permissions: which user or role may use which property of which object.
 */
public interface IPermissionSource {

	/**
	 * Every explicit permission of a user or role, or null when there is none.
	 */
	public PermissionProperty[] getPermissions(String userID, IURMProgressMonitor monitor);

	/**
	 * The users and roles named in an object's permissions.
	 */
	public Collection<String> getPermissionHolders(String objectID, IURMProgressMonitor monitor);

	/**
	 * The properties that an object offers, with no holder and no state.
	 */
	public Collection<CompletePermissionProperty> getTemplatePropertiesFor(IPermissionObjectInfo objectInfo, IURMProgressMonitor monitor);

	/**
	 * The IDs of the properties set on an object.
	 */
	public Collection<String> getPropertyNamesFor(String objectID, IURMProgressMonitor monitor);

	/**
	 * The roots of the tree of every object that the source knows.
	 */
	public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor);

	/**
	 * The objects at the top of the tree.
	 */
	public IPermissionObject[] getPermissionRoots(IURMProgressMonitor monitor);

	/**
	 * The objects directly below a parent.
	 */
	public IPermissionObject[] getChildObjects(String parentID, IURMProgressMonitor monitor);

	/**
	 * A holder's explicit setting of one property, or null.
	 */
	public PermissionProperty getPermission(String userID, String objectID, String propertyID, IURMProgressMonitor monitor);

	/**
	 * A holder's explicit settings on one object, or null.
	 */
	public PermissionProperty[] getPermissions(String userID, String objectID, IURMProgressMonitor monitor);

	/**
	 * Removes every setting of an object; true when any was removed.
	 */
	public boolean removeAllPermissions(String objectID, boolean recursive, IURMProgressMonitor monitor);

	/**
	 * Records an object's name and type.
	 */
	public boolean acknowledgeObject(IPermissionObjectInfo object, IURMProgressMonitor monitor);

	/**
	 * True when the source knows the object.
	 */
	public boolean isAcknowledged(String objectID, IURMProgressMonitor monitor);

	/**
	 * Sets a holder's permission; true when anything changed.
	 */
	public boolean updatePermission(String userID, CompletePermissionProperty prop, IURMProgressMonitor monitor);

	/**
	 * The holders explicitly allowed a property.
	 */
	public String[] getAllowedUsers(String objectID, String propertyID, IURMProgressMonitor monitor);

	/**
	 * Writes the changes made so far.
	 * 
	 * @throws IOException when they cannot be written
	 */
	public void commit(IURMProgressMonitor monitor) throws IOException;

	/**
	 * Releases the source.
	 */
	public void close();

	/**
	 * The name of the source.
	 */
	public String getSourceName();

	/**
	 * Removes a holder's setting of one property; true when it changed.
	 */
	public boolean removePermissions(String userID, String objectID, String propertyID, IURMProgressMonitor monitor);

	/**
	 * Copies an object's settings to another object.
	 */
	public boolean copyPermissions(String srcID, IPermissionObjectInfo destObject, boolean recursive, IURMProgressMonitor monitor);

	/**
	 * True when an object holds settings.
	 */
	public boolean isContainsSettings(String objectID, boolean recursive, IURMProgressMonitor monitor);

	/**
	 * Copies one holder's settings to another holder.
	 */
	public boolean copyPermissions(String srcUserID, String destUserID, boolean removeExistingPermissions, boolean overwriteExistingPermissions, IURMProgressMonitor monitor);

	/**
	 * The object with the given ID, or null.
	 */
	public IPermissionObject getPermissionObject(String objectID);

	/**
	 * True when a holder is allowed what no setting names.
	 */
	public boolean isAllowByDefault(IPermissionHolder holder);

	/**
	 * True when what no setting names is allowed.
	 */
	public boolean isAllowByDefault();

	/**
	 * True once the source is closed.
	 */
	public boolean isClosed();

	/**
	 * True when a holder's permissions may be configured.
	 */
	public boolean isPermissionsConfigurable(String holderID);

	/**
	 * Marks a holder's permissions as configurable or not.
	 */
	public boolean setPermissionsConfigurable(String holderID, boolean val);

	/**
	 * The number of configurable users in use.
	 */
	public int getNumLicensedUsersUsed();

	/**
	 * The number of configurable users allowed.
	 */
	public int getNumLicensedUsersAllowed();

	/**
	 * Rebuilds the list of configurable users.
	 */
	public boolean rebuildConfigurableUserList();

	/**
	 * The configurable users.
	 */
	public String[] getConfigurableUserList();

	/**
	 * Drops what the source has cached.
	 */
	public void invalidateCachedData();

	/**
	 * Turns permissions on for an object.
	 */
	public boolean enablePermissions(IPermissionObject permObj);

	/**
	 * Loads the server's default permission.
	 */
	public void getServerDefaultPermission();
}
