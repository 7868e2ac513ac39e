package com.valrinex.faspmanager;

/** Interface for factory class to define multiple fasp I/O session implementations. */
public interface SessionFactory {
	
	/** Pass the transfer order to build required session. */
	public FileTransferSession createSession(TransferOrder order);
}
