package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.util.IPermissionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission object read from a permission source. Its ID holds its parents' IDs, separated
 * by commas: "studio,cam1" is "cam1" below "studio".
 */
public class SourceBackedPermObj implements IPermissionObject {

	private String objectID;
	private String displayName;
	private String objectType;
	private IPermissionSource source;
	/** True when the children are the ones added, false when they are read from the source. */
	private boolean childrenGiven;
	private boolean propertiesSet;
	private List<IPermissionObject> children = new ArrayList<IPermissionObject>();

	/**
	 * Constructor.
	 * @param objectID the object's ID
	 * @param displayName the name shown to the user
	 * @param objectType the object's type
	 * @param source the source the object comes from
	 * @param childrenGiven true when the whole tree is built by adding children, false when the
	 * 		  source is asked for them (such objects are only made for IDs with settings)
	 */
	public SourceBackedPermObj(String objectID, String displayName, String objectType, IPermissionSource source, boolean childrenGiven) {
		this.objectID = objectID;
		this.displayName = displayName;
		this.objectType = objectType;
		this.source = source;
		this.childrenGiven = childrenGiven;
		this.propertiesSet = !childrenGiven;
	}

	/**
	 * @return the ID of the parent object, or null for a root
	 */
	public String getParentID() {
		int last = objectID.lastIndexOf(',');
		return last < 0 ? null : objectID.substring(0, last);
	}

	/**
	 * Adds an object below this one.
	 * @param child the child
	 */
	public void addChildObject(IPermissionObject child) {
		children.add(child);
	}

	/**
	 * Marks this object as one whose properties have settings.
	 */
	public void forcePropsCheck() {
		propertiesSet = true;
	}

	@Override
	public boolean hasProperties() {
		return propertiesSet;
	}

	@Override
	public IPermissionObject[] getChildObjects() {
		if (childrenGiven)
			return children.toArray(new IPermissionObject[children.size()]);
		return source.getChildObjects(objectID, null);
	}

	@Override
	public String getObjectIdentifier() {
		return objectID;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getObjectType() {
		return objectType;
	}
}
