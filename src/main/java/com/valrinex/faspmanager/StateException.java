package com.valrinex.faspmanager;

/**
 * Exception class to encapsulate all illegal state exceptions inside the fasp I/O session class
 */
public class StateException extends FaspManagerException {
	private static final long serialVersionUID = 5091480520186103297L;

	/**
	 * Package-private constructors, so only this package raises it and outside code can only catch
	 * it.
	 */
	StateException() { super(); }
	StateException(final String msg) { super(msg); }
	StateException(final String message, final Throwable cause) {
		super(message, cause);
	}
	StateException(final Throwable cause) {
		super(cause);
	}
}
