package com.tallarix.urm.core;

/**
 * Thrown when a user, role or permission cannot be updated in its source.
 */
public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param message why the update was refused
	 */
	public UpdateException(String message) {
		super(message);
	}
}
