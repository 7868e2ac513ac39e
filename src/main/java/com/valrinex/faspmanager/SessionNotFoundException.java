/*
 * Exception type for a session that cannot be located; its package-private constructors confine
 * creation to this package and forward each argument form to FaspManagerException.
 */
package com.valrinex.faspmanager;

/**
 * @exclude
 */
public class SessionNotFoundException extends FaspManagerException {
	private static final long serialVersionUID = 5910679204210471323L;
	
	SessionNotFoundException() {
		super();
	}
	
	SessionNotFoundException(String message) {
		super(message);
	}
	
	SessionNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	SessionNotFoundException(Throwable cause) {
		super(cause);
	}
}
