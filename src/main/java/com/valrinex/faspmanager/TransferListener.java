package com.valrinex.faspmanager;

import java.util.EventListener;

/**
 * A TransferListener is notified of transfer-related events.
 */
public interface TransferListener extends EventListener
{
	/**
	 * Fired when a transfer event happens.
	 *
	 * @param type a TransferEvent that describes the event
	 * @param status a SessionStats containing status for the session
	 * @param file information about the file the event relates to
	 */
	void fileSessionEvent(TransferEvent type, SessionStats status, FileInfo file);
}
