package com.valrinex.faspmanager;

/** Place holder to represent the client's local file system. */
public final class LocalLocation extends FileTransferLocation {
	/**
	 * Kept fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 2562510470308129933L;

}
