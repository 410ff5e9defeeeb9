package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.PermissionProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The permissions of one user or role, cached by object and property.
 */
public class Permissions {

	private Map<String, Map<String, PermissionProperty>> cache = new HashMap<String, Map<String, PermissionProperty>>();

	/**
	 * Constructor.
	 */
	public Permissions() {
	}

	/**
	 * Caches a permission; a later one for the same property replaces the earlier.
	 * @param objectID the object the permission is set on
	 * @param property the permission
	 */
	protected void addToCache(String objectID, PermissionProperty property) {
		cache.computeIfAbsent(objectID, k -> new HashMap<String, PermissionProperty>()).put(property.getPropertyID(), property);
	}

	/**
	 * @param objectID the object
	 * @param propertyID the property
	 * @return the cached permission, or null when there is none
	 */
	public PermissionProperty getPermission(String objectID, String propertyID) {
		Map<String, PermissionProperty> props = cache.get(objectID);
		return props == null ? null : props.get(propertyID);
	}
}
