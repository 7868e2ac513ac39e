package com.valrinex.faspmanager;

/**
 * Used to hold information about a file, contained in the current
 * FileTransferSession, that is in the process of transferring. This absolutely is
 * not to be used to hold information about the entire transfer, that is the job
 * of the status and other listeners.
 */
public final class FileInfo extends TransferUnitInfo {

	/**
	 * Number of bytes contiguous
	 */
	long contiguousBytes = 0;

	/**
	 * Size of the current file in bytes
	 */
	long sizeBytes = 0;

	/**
	 * Number of bytes written so far
	 */
	long writtenBytes = 0;

	/**
	 * Start byte offset, in a file, for a segmented file transfer
	 */
	long startByte = 0;

	/**
	 * The checksum calculated across the entire transferred file.
	 */
	String fileChecksum;

	/**
	 * The type of checksum described by {@code fileChecksum}.
	 */
	String fileChecksumType;

	FileInfo() {
		super();
	}

	/**
	 * Reports the number of bytes contiguous
	 */
	public long getContiguousBytes() {
		return contiguousBytes;
	}

	/**
	 * Reports the size of the current file in bytes
	 */
	public long getSizeBytes() {
		return sizeBytes;
	}

	/**
	 * Reports the Start byte offset, in a file, for a segmented file transfer
	 */
	public long getStartByte() {
		return startByte;
	}

	/**
	 * Reports the number of bytes written so far
	 */
	public long getWrittenBytes() {
		return writtenBytes;
	}

	/**
	 * Processes the specified FASP 1 TransferInfo message.
	 *
	 * @param message
	 */
	@Override
	protected void processFasp1MgmtMessage(FaspMessage message) {
		// A field is overwritten only when the message carries a non-empty value. Values from
		// earlier messages persist when a later message omits them.
		super.processFasp1MgmtMessage(message); // handles all the status stuff
		// Fasp1 specific field:
		if (message.getBytesCont().length() > 0) {
			contiguousBytes = NumberUtils.getLong(message.getBytesCont());
		}
		if (message.getSize().length() > 0) {
			sizeBytes = NumberUtils.getLong(message.getSize());
		}
		if (message.getWritten().length() > 0) {
			writtenBytes = NumberUtils.getLong(message.getWritten());
		}
	}

	/**
	 * Processes the specified FASP 2 TransferInfo message.
	 *
	 * @param message
	 */
	@Override
	protected void processFasp2MgmtMessage(FaspMessage message) {
		super.processFasp2MgmtMessage(message); // handles all the status stuff
		// Fasp2 specific field:
		if (message.getBytesCont().length() > 0) {
			contiguousBytes = NumberUtils.getLong(message.getBytesCont());
		}
		if (message.getSize().length() > 0) {
			sizeBytes = NumberUtils.getLong(message.getSize());
		}
		if (message.getWritten().length() > 0) {
			writtenBytes = NumberUtils.getLong(message.getWritten());
		}
		// Checksum fields are filled only from FASP 2 messages. They stay null until such a
		// message carries them.
		if (message.getFileChecksum().length() > 0) {
			fileChecksum = message.getFileChecksum();
		}
		if (message.getFileChecksumType().length() > 0) {
			fileChecksumType = message.getFileChecksumType();
		}
	}

	/**
	 * Returns the file checksum.
	 * @return final checksum for the transferred file
	 */
	public String getFileChecksum(){
		// Null until a FASP 2 message with a non-empty checksum has been processed.
		return this.fileChecksum;
	}

	/**
	 * Type of checksum provide in {@code getFileChecksum()}.
	 * @return file checksum type.
	 */
	public String getFileChecksumType(){
		return this.fileChecksumType;
	}
}
