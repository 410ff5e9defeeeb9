package com.tallarix.urm.core.permission;

/**
 * An object that permissions are set on, within the tree of objects.
 */
public interface IPermissionObject extends IPermissionObjectInfo {

	/**
	 * @return the objects directly below this one
	 */
	public IPermissionObject[] getChildObjects();

	/**
	 * @return true when properties of this object have settings
	 */
	public boolean hasProperties();
}
