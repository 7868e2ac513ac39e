package com.valrinex.faspmanager;

/**
 * This exception is thrown to indicate an error occurred during sub-stream I/O operations.
 */
public class SerializedStreamException extends Exception {
	/**
	 * Only a message constructor exists, so no cause can be chained.
	 */
	public SerializedStreamException(String message) {
		super(message);
	}
}
