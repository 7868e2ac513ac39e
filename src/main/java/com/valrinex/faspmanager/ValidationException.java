package com.valrinex.faspmanager;

/**
 * Thrown when a transfer order or one of its paths or parameters is not valid.
 */
public class ValidationException extends FaspManagerException {
	private static final long serialVersionUID = 31464956197280L;

	ValidationException(String message) {
		super(message);
	}
}
