/*
 * Callbacks for NIO socket events: data ready to read, an accepted connection, and a closed
 * channel.
 */
package com.valrinex.faspmanager.util;

import java.nio.channels.SocketChannel;

/**
 * NIO select interface.
 */
public interface SelectHandler {

	public void selectRead(SocketChannel socketChannel);

	/**
	 * A null return makes SelectThread leave the accepted channel unregistered.
	 */
	public SelectHandler selectAccepted(SocketChannel socketChannel);

	public void selectClosed(SocketChannel socketChannel);

}
