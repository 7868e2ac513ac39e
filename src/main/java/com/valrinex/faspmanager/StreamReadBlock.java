package com.valrinex.faspmanager;

/**
 * One block of data returned by {@link StreamReader#read()}.
 */
public class StreamReadBlock {
	/** The bytes of the block; the first {@code length} of them are sent. */
	public byte[] buffer;

	/** Offset in the destination file, or -1 to append after the bytes sent so far. */
	public int position = -1;

	/** Number of bytes in the block, or -1 to end the stream. */
	public int length = -1;
}
