package com.valrinex.faspmanager;

/** The {@link StreamReader} interface is implemented in order to transfer data in full stream mode. */

public interface StreamReader {
	
	/**
	 * Reads next block of data from data source.
	 * 
	 * @return {@link StreamReadBlock}
	 */
	StreamReadBlock read();
}
