/*
 * Checks that once closeChannels runs for a handler whose listening channel startServer opened,
 * the select thread's table holds no channels for that handler.
 */
package com.valrinex.faspmanager.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

/** The select thread's table of channels and their handlers. */
class SelectThreadTest {

	@Test
	void closedListeningChannelLeavesTheTable() throws Exception {
		SelectHandler handler = new SelectHandler() {
			public void selectRead(SocketChannel socketChannel) {
			}

			public SelectHandler selectAccepted(SocketChannel socketChannel) {
				return this;
			}

			public void selectClosed(SocketChannel socketChannel) {
			}
		};
		SelectThread thread = new SelectThread();
		thread.startServer(handler);
		thread.start();
		try {
			thread.closeChannels(handler);
			// Removal can lag behind closeChannels, so this polls up to 50 times at 20 ms each,
			// about one second, before the assert.
			for (int i = 0; i < 50 && !thread.getChannels(handler).isEmpty(); i++) {
				Thread.sleep(20);
			}
			assertTrue(thread.getChannels(handler).isEmpty());
		} finally {
			thread.terminate();
		}
	}
}
