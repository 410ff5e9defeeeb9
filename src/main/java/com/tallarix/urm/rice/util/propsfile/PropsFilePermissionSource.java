package com.tallarix.urm.rice.util.propsfile;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectInfo;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Permission source that stores its permissions in a {@link PropsFileDataSource}.
 */
public class PropsFilePermissionSource implements IPermissionSource {

	/** String to prefix all permissions objects with. */
	public static final String PROP_SETTINGS_LIST = "urm.data.permissions.";
	
	private PropsFileDataSource dataSource;
	
	public PropsFilePermissionSource(PropsFileDataSource source) {
		this.dataSource = source;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PermissionProperty[] getPermissions(String userID, IURMProgressMonitor monitor) {
		// Keys have the form "urm.data.permissions.<object>.props.<property>.allow" or ".deny".
		// For example, "urm.data.permissions.cam1.props.edit.allow" gives objectID "cam1" and
		// propertyID "edit".
		String regex = Pattern.quote(PROP_SETTINGS_LIST)+ "(.*).props.(.*)(\\Q.allow\\E|\\Q.deny\\E){1}";
		
		Pattern pat  = Pattern.compile(regex);
		Collection<PermissionProperty> retProperties = new LinkedList<PermissionProperty>();
		// Values are only searched for the user ID as a substring. getPermission then checks for
		// an exact list entry, which drops partial matches, and each property is taken once.
		Collection<String> keys = this.dataSource.getKeysContainingValue(userID);
		Set<String> seen = new HashSet<String>();
		if (keys != null) {
			for (String key : keys) {
				Matcher match = pat.matcher(key);
				if (match.find()) {
					String objectID = match.group(1);
					String propertyID = match.group(2);
					if (objectID != null && propertyID != null && seen.add(objectID + ".props." + propertyID)) {
						PermissionProperty prop = this.getPermission(userID, objectID, propertyID, null);
						if (prop != null) {
							retProperties.add(prop);
						}
					}
				}
			}
		}
		// Returns null, not an empty array, when the user has no explicit setting.
		if (retProperties.size() > 0) {
			return retProperties.toArray(new PermissionProperty[retProperties.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> getPermissionHolders(String objectID, IURMProgressMonitor monitor) {
		// A set, so a user named in several allow or deny lists is listed once.
		Collection<String> retSet = new HashSet<String>();
		Collection<String> keys = this.dataSource.getKeysWithPrefix(PROP_SETTINGS_LIST + objectID + ".props");
		if (keys != null) {
			for (String key : keys) {
				if (key.endsWith(".allow") || key.endsWith(".deny")) {
					String prop = this.dataSource.getProperty(key);
					if (prop != null && prop.trim().length() > 0) {
						String[] userIDs = prop.split("\\Q,\\E");
						for (String userID : userIDs) {
							retSet.add(userID);
						}
					}
				}
			}
			return retSet;
		} else {
			return retSet;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<CompletePermissionProperty> getTemplatePropertiesFor(
			IPermissionObjectInfo objectInfo, IURMProgressMonitor monitor) {
		Collection<CompletePermissionProperty> retProps = new LinkedList<CompletePermissionProperty>();
		Collection<String> col = this.getPropertyNamesFor(objectInfo.getObjectIdentifier(), monitor);
		if (col != null) {
			for (String propName : col) {
				String displayName = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectInfo.getObjectIdentifier() + ".props." + propName + ".name");
				if (displayName == null || displayName.isEmpty()) {
					displayName = propName;
				}
				// Templates carry no user (null) and state 0. The display name falls back to the
				// property ID.
				retProps.add(new CompletePermissionProperty(null, objectInfo, propName, displayName, 0));
			}
			return retProps;
		} else {
			return retProps;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> getPropertyNamesFor(String objectID,
			IURMProgressMonitor monitor) {
		
		// Search for properties with '.props.' in them.
		Set<String> retSet = new HashSet<String>();
		
		// Each result is [whole key, property name, suffix]. The set merges the allow and deny
		// keys of one property into one name.
		Collection<String[]> regResults = this.dataSource.getKeysWithRegex(Pattern.quote(PROP_SETTINGS_LIST + objectID + ".props.") + "(.+)(\\Q.allow\\E|\\Q.deny\\E)");
		for (String[] keys : regResults) {
			if (keys.length > 1) {
				retSet.add(keys[1]);
			}
		}
		return retSet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor) {
		final String displayNameGroup = "(.+)";
		// displayNameGroup captures the object ID. The key must end in ".meta.name" or contain
		// ".props.".
		final String isPropertyGroup = "((.*)\\Q.props.\\E(.+))";
		
		// Search for keys naming an object or holding one of its properties.
		List<String[]> keys = this.dataSource.getKeysWithRegex(Pattern.quote(PROP_SETTINGS_LIST) + displayNameGroup + "(\\Q.meta.name\\E|" + isPropertyGroup + ")");
		// Sorting by object ID puts an ID before any longer ID it prefixes, for example "studio"
		// before "studio,cam1".
		Collections.sort(keys, new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2) {
				return o1[1].compareToIgnoreCase(o2[1]);
			}});
		
		Map<String, SourceBackedPermObj> map = new HashMap<String, SourceBackedPermObj>();
		
		Collection<SourceBackedPermObj> roots = new LinkedList<SourceBackedPermObj>();
		for (String[] strs : keys) {
			// strs[0] is the full key. Only objects that hold property keys get forcePropsCheck.
			// An object seen only through ".meta.name" does not.
			boolean isPropKey = strs[0].contains(".props.");
			String objectID = strs[1];
			SourceBackedPermObj obj = map.get(objectID);
			// Each object ID is built once. Later keys for the same ID can only flag it.
			if (obj == null) {
				// Create a new permObj
				String displayName = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".meta.name");
				if (displayName == null || displayName.isEmpty()) {
					displayName = objectID;
				}
				String objType = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".meta.type");
				if (objType == null || objType.isEmpty()) {
					objType = "unknown";
				}
				obj = new SourceBackedPermObj(objectID, displayName, objType, this, true);
				map.put(objectID, obj);
				
				// Now we must track up to it's root.
				this.buildToRoot(roots, map, obj);
			}
			
			if (isPropKey) {
				obj.forcePropsCheck();
			}
		}
		
		return roots.toArray(new IPermissionObject[roots.size()]);
	}

	/**
	 * This method builds a tree of objects from the given child to its source root.
	 * This method will update roots with with the newly found root.
	 * 
	 * @param roots The list of roots to update with the newly found root.
	 * @param map The set of IDs to permission objects currently loaded.
	 * @param child The child we want to append up.
	 */
	protected void buildToRoot(Collection<SourceBackedPermObj> roots, Map<String, SourceBackedPermObj> map, SourceBackedPermObj child) {
		// Recursion stops at an object with no parent, which becomes a root, or at a parent
		// already in the map. So each ancestor is built once and each root added once.
		String parentObjectID = child.getParentID();
		if (parentObjectID == null) {
			// Add the root, we're really really done.
			roots.add(child);
			return;
		}
		
		SourceBackedPermObj parentObj = map.get(parentObjectID);
		if (parentObj != null) {
			// Great We already have it.
			parentObj.addChildObject(child);
			return;
		}
		
		// We need to create it.
		String displayName = this.dataSource.getProperty(PROP_SETTINGS_LIST + parentObjectID + ".meta.name");
		if (displayName == null || displayName.isEmpty()) {
			displayName = parentObjectID;
		}
		String objType = this.dataSource.getProperty(PROP_SETTINGS_LIST + parentObjectID + ".meta.type");
		if (objType == null || objType.isEmpty()) {
			objType = "unknown";
		}
		parentObj = new SourceBackedPermObj(parentObjectID, displayName, objType, this, true);
		parentObj.addChildObject(child);
		// The parent is put in the map before recursing, so siblings met later attach to it rather
		// than creating a second copy.
		map.put(parentObjectID, parentObj);
		
		// Track up and see if we can add to the root.
		this.buildToRoot(roots, map, parentObj);
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPermissionObject[] getPermissionRoots(IURMProgressMonitor monitor) {
		return this.getChildObjects(null, monitor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPermissionObject[] getChildObjects(String parentID, IURMProgressMonitor monitor) {
		Map<String, IPermissionObject> retObjMap = new HashMap<String, IPermissionObject>();
		// Object IDs directly below the parent are the next comma separated segment.
		final String objectIDGroup = Pattern.quote(PROP_SETTINGS_LIST + ((parentID != null && parentID.length() > 0)? (parentID +",") : "")) + "([^,]+)";
		final String displayNameGroup = "(.*)";
		final String isPropertyGroup = "\\Q.props.\\E(.+)";
		
		// Search for properties with '.props.' in them.
		Collection<String[]> keys = this.dataSource.getKeysWithRegex(objectIDGroup + displayNameGroup + isPropertyGroup);
		for (String[] keyGroups : keys) {
			// Now we know we have a property (aka hasChildren).
			String objectID = keyGroups[1];
			if (parentID != null && parentID.length() > 0) {
				objectID = parentID + "," + objectID;
			}
			// Keyed by the full ID, so many property keys of one child give one object. The result
			// order is unspecified.
			if (!retObjMap.containsKey(objectID)) {
				String displayName = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".meta.name");
				if (displayName == null || displayName.isEmpty()) {
					displayName = objectID;
				}
				String objType = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".meta.type");
				if (objType == null || objType.isEmpty()) {
					objType = "unknown";
				}
				retObjMap.put(objectID, new SourceBackedPermObj(objectID, displayName, objType, this, false));
			}
		}
		
		return retObjMap.values().toArray(new IPermissionObject[retObjMap.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PermissionProperty getPermission(String userID, String objectID, String propertyID, IURMProgressMonitor monitor) {
		String allow = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".allow");
		String deny = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".deny");
		
		int state = 0;
		// Allow is checked first, so a user in both lists reads as allowed. The states are: allow
		// gives allowed and explicit, deny gives explicit, neither gives null.
		if (allow != null && this.containsUserID(userID, allow)) {
			state |= PermissionProperty.STATE_ALLOWED | PermissionProperty.STATE_EXPLICIT;
		} else if (deny != null && this.containsUserID(userID, deny)) {
			state |= PermissionProperty.STATE_EXPLICIT;
		}
		
		// Only explicitly set permissions are reported.
		if ((state & PermissionProperty.STATE_EXPLICIT) != 0) {
			return new PermissionProperty(userID, objectID, propertyID, propertyID, state);
		} else {
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PermissionProperty[] getPermissions(String userID, String objectID, IURMProgressMonitor monitor) {
		Collection<PermissionProperty> retProps = new LinkedList<PermissionProperty>();
		// Property names come from the object's allow and deny keys.
		for (String propertyID : this.getPropertyNamesFor(objectID, monitor)) {
			PermissionProperty prop = this.getPermission(userID, objectID, propertyID, monitor);
			if (prop != null) {
				retProps.add(prop);
			}
		}
		if (retProps.size() > 0) {
			return retProps.toArray(new PermissionProperty[retProps.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Make sure the user ID is placed somewhere in the given list if it isn't already. If the list contained the
	 * user ID, the list you supplied will be returned.
	 * 
	 * @param userID the user ID to set in the list.
	 * @param list the list to search and modify.
	 * @return
	 */
	protected String addUserID(String userID, String list) {
		if (!this.containsUserID(userID, list)) {
			// The new ID is prepended. For example, addUserID("bob", "amy,cid") gives
			// "bob,amy,cid", and an empty list gives "bob".
			list = userID + ((list.length() > 0)?(","+list):"");
		}
		return list;
	}
	
	/**
	 * Check whether the given comma separated list holds the user ID as one of its entries.
	 * 
	 * @param userID the user ID to search for.
	 * @param list the comma separated list to search.
	 * @return
	 */
	private boolean containsUserID(String userID, String list) {
		// Entries must match exactly, so "bob" is not found in "bobby,amy". A limit of -1 keeps
		// trailing empty entries.
		for (String entry : list.split("\\Q,\\E", -1)) {
			if (entry.equals(userID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeAllPermissions(String objectID, boolean recursive, IURMProgressMonitor monitor) {
		boolean retValue = false;
		// The object's own keys, ".meta" ones included, and when recursive the keys of nested IDs
		// such as "cam1,lens". Returns true if any key was removed.
		Collection<String> keys = this.dataSource.getKeysWithPrefix(PROP_SETTINGS_LIST + objectID + ".");
		if (recursive) {
			keys.addAll(this.dataSource.getKeysWithPrefix(PROP_SETTINGS_LIST + objectID + ","));
		}
		if (keys != null) {
			for (String key : keys) {
				retValue = true;
				this.dataSource.removeProperty(key);
			}
			return retValue;
		} else {
			return retValue;
		}
	}

	/**
	 * Remove a user ID from the given list. If the list doesn't have the user ID in it,
	 * then the list you supplied will be returned.
	 * 
	 * @param userID the user ID to remove.
	 * @param list the list to search and modify.
	 * @return
	 */
	protected String removeUserID(String userID, String list) {
		if (this.containsUserID(userID, list)) {
			StringBuilder builder = new StringBuilder();
			// Empty entries are dropped while rebuilding. For example, removeUserID("bob",
			// "amy,,bob,cid") gives "amy,cid".
			for (String entry : list.split("\\Q,\\E")) {
				if (entry.length() > 0 && !entry.equals(userID)) {
					if (builder.length() > 0) {
						builder.append(',');
					}
					builder.append(entry);
				}
			}
			return builder.toString();
		} else {
			return list;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean acknowledgeObject(IPermissionObjectInfo object, IURMProgressMonitor monitor) {
		// Stored only in memory until commit. Properties rejects a null value with a
		// NullPointerException.
		this.dataSource.putProperty(PROP_SETTINGS_LIST + object.getObjectIdentifier() + ".meta.name", object.getDisplayName());
		this.dataSource.putProperty(PROP_SETTINGS_LIST + object.getObjectIdentifier() + ".meta.type", object.getObjectType());
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAcknowledged(String objectID, IURMProgressMonitor monitor) {
		if (this.dataSource.containsKey(PROP_SETTINGS_LIST + objectID + ".meta.name")) {
			return true;
		}
		// Any key under this ID counts, including properties of nested IDs.
		return this.dataSource.containsKeysWithPrefix(PROP_SETTINGS_LIST + objectID + ".") || this.dataSource.containsKeysWithPrefix(PROP_SETTINGS_LIST + objectID + ",");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean updatePermission(String userID, CompletePermissionProperty prop, IURMProgressMonitor monitor) {
		String allow = this.dataSource.getProperty(PROP_SETTINGS_LIST + prop.getObjectID() + ".props." + prop.getPropertyID() + ".allow");
		String deny = this.dataSource.getProperty(PROP_SETTINGS_LIST + prop.getObjectID() + ".props." + prop.getPropertyID() + ".deny");
		allow = (allow == null)? "": allow;
		deny = (deny == null)? "": deny;
		String originalAllow = allow;
		String originalDeny = deny;
		
		// Check and change if needed.
		if (prop.isAllowed()) {
			// Returns false, writing nothing, when the stored state already matches. For an allow
			// request, that means the user is in allow exactly when the request is explicit, and
			// is not in deny.
			if (this.containsUserID(userID, allow) == prop.isExplicit() && !this.containsUserID(userID, deny)) {
				return false;
			}
		} else {
			// For a deny request, the user is in deny exactly when the request is explicit, and is
			// not in allow.
			if (!this.containsUserID(userID, deny) == !prop.isExplicit() && !this.containsUserID(userID, allow)) {
				return false;
			}
		}
		
		// Make changes to local variables.
		if (prop.isExplicit()) {
			if (prop.isAllowed()) {
				allow = this.addUserID(userID, allow);
				deny = this.removeUserID(userID, deny);
			} else {
				allow = this.removeUserID(userID, allow);
				deny = this.addUserID(userID, deny);
			}
		} else {
			allow = this.removeUserID(userID, allow);
			deny = this.removeUserID(userID, deny);
		}
		
		// Add changes to data source
		if (!originalAllow.equals(allow)) {
			this.dataSource.putProperty(PROP_SETTINGS_LIST + prop.getObjectID() + ".props." + prop.getPropertyID() + ".allow", allow);
		}
		if (!originalDeny.equals(deny)) {
			this.dataSource.putProperty(PROP_SETTINGS_LIST + prop.getObjectID() + ".props." + prop.getPropertyID() + ".deny", deny);
		}
		// The display name is written only when a change passed the checks above.
		this.dataSource.putProperty(PROP_SETTINGS_LIST + prop.getObjectID() + ".props." + prop.getPropertyID() + ".name", prop.getPropertyDisplayName());
		
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getAllowedUsers(String objectID, String propertyID, IURMProgressMonitor monitor) {
		String retValue = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".allow");
		if (retValue != null && retValue.length() > 0) {
			// Collapses runs of commas and trims one leading and one trailing comma. For example,
			// ",amy,,bob," gives "amy,bob".
			retValue = retValue.replaceAll("\\Q,\\E(\\Q,\\E+)", ",");
			if (retValue.startsWith(",")) {
				retValue = retValue.substring(1);
			}
			if (retValue.endsWith(",")) {
				retValue = retValue.substring(0, retValue.length() - 1);
			}
			return retValue.split("\\Q,\\E");
		} else {
			return new String[0];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit(IURMProgressMonitor monitor) throws IOException {
		this.dataSource.save();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSourceName() {
		return this.dataSource.getDataLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removePermissions(String userID, String objectID, String propertyID, IURMProgressMonitor monitor) {
		boolean retValue = false;
		String allow = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".allow");
		String deny = this.dataSource.getProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".deny");
		// Returns true only if a list actually changed. The ".name" key is left as is.
		if (allow!= null) {
			String newAllow = this.removeUserID(userID, allow);
			if (!newAllow.equals(allow)) {
				retValue = true;
				this.dataSource.putProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".allow", newAllow);
			}
		}
		if (deny != null) {
			String newDeny = this.removeUserID(userID, deny);
			if (!newDeny.equals(deny)) {
				retValue = true;
				this.dataSource.putProperty(PROP_SETTINGS_LIST + objectID + ".props." + propertyID + ".deny", newDeny);
			}
		}
		return retValue;
	}

	@Override
	public boolean copyPermissions(String srcID,
			IPermissionObjectInfo destObject, boolean recursive,
			IURMProgressMonitor monitor) {
		return false;
	}

	@Override
	public boolean isContainsSettings(String objectID, boolean recursive, IURMProgressMonitor monitor) {
		return false;
	}

	@Override
	public boolean copyPermissions(String srcUserID, String destUserID,
			boolean removeExistingPermissions, boolean overwriteExistingPermissions,
			IURMProgressMonitor monitor) {
		return false;
	}

	@Override
	public IPermissionObject getPermissionObject(String objectID) {
		return null;
	}

	@Override
	public boolean isAllowByDefault(IPermissionHolder holder) {
		return this.isAllowByDefault();
	}

	@Override
	public boolean isAllowByDefault() {
		// Only the exact value "true" enables this. A missing key or "TRUE" gives false.
		return "true".equals(this.dataSource.getProperty("urm.allowByDefault"));
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isPermissionsConfigurable(String holderID) {
		return false;
	}

	@Override
	public boolean setPermissionsConfigurable(String holderID, boolean val) {
		return false;
	}

	@Override
	public int getNumLicensedUsersUsed() {
		return 0;
	}

	@Override
	public int getNumLicensedUsersAllowed() {
		return 0;
	}

	@Override
	public boolean rebuildConfigurableUserList() {
		return false;
	}

	@Override
	public String[] getConfigurableUserList() {
		return null;
	}

	@Override
	public void invalidateCachedData() {
		
	}

	@Override
	public boolean enablePermissions(IPermissionObject permObj) {
		return true;
	}

	@Override
	public void getServerDefaultPermission() {
		
	}
}
