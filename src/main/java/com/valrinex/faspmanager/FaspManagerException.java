package com.valrinex.faspmanager;

/**
 * Exceptions that may be thrown by {@code FaspManager} methods.
 */
public abstract class FaspManagerException extends Exception {
	/**
	 * Fixed so that serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 3549153729363738614L;

	/**
	 * Constructors are package-private, so only subclasses in this package can create these
	 * exceptions.
	 */
	FaspManagerException() {
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 *
	 * @param message
	 *            the detail message.
	 */
	FaspManagerException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 *
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 */
	FaspManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified cause.
	 *
	 * @param cause
	 *            the cause.
	 */
	FaspManagerException(Throwable cause) {
		super(cause);
	}

}
