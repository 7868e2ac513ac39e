package com.valrinex.faspmanager;

/**
 * Thrown when an operation does not apply to the session it is called on.
 */
public class InvalidOperationException extends FaspManagerException {
	private static final long serialVersionUID = 12984122427271L;

	InvalidOperationException(String message) {
		super(message);
	}
}
