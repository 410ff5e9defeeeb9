package com.tallarix.urm.core.permission;

/**
 * A user listener that also shows the session timeout, which it reads from an
 * {@link AbstractPermissionsServiceWithTimeout}.
 */
public interface IUserListenerWithTimeout extends IUserListener {
}
