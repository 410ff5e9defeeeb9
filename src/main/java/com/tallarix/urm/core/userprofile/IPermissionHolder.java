package com.tallarix.urm.core.userprofile;

/**
 * A user or role that permissions are given to.
 */
public interface IPermissionHolder {

	/**
	 * @return the holder's ID; user IDs hold an '@', role IDs do not
	 */
	public String getHolderID();

	/**
	 * @return the name shown to the user
	 */
	public String getDisplayName();

	/**
	 * @return true when the holder is enabled
	 */
	public boolean isActive();
}
