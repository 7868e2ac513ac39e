package com.valrinex.faspmanager;

/**
 * Thrown when the fasp Manager or its environment cannot be set up, for example when ascp is not found.
 */
public class InitializationException extends FaspManagerException {
	private static final long serialVersionUID = 17638995008263L;

	InitializationException(String message) {
		super(message);
	}

	InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
