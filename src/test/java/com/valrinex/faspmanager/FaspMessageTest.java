/*
 * Tests how FaspMessage parses and writes the management protocol, then feeds FaspManager.readKey
 * from a loopback socket pair that plays ascp's side of the connection. A message is a FASPMGR
 * version line, then "Key: value" headers, then a blank line that ends it. The second test checks
 * how partial and batched messages change a session's stats, and which events a Recorder receives,
 * in order.
 */
package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.valrinex.faspmanager.jobs.Recorder;

class FaspMessageTest {

	/**
	 * Splits after each newline and keeps it, so processLine gets whole lines. processLine returns
	 * true at the line that ends a message, and any text after that is ignored. Input that never
	 * ends a message fails the test.
	 */
	static FaspMessage parse(String wire) {
		FaspMessage message = new FaspMessage();
		for (String line : wire.split("(?<=\n)")) {
			if (message.processLine(line)) {
				return message;
			}
		}
		throw new AssertionError("message not ended: " + wire);
	}

	@Test
	void linesVersionAndWireForm() {
		// The leading empty line does not end the message. A value is everything after the first
		// ": ", so "Description: x: y" gives "x: y". An absent Size reads as an empty string, but
		// an absent XferId reads as null.
		FaspMessage message = parse("\nFASPMGR 1\nType: STATS\nFile: /a b.txt\nDescription: x: y\n\n");
		assertEquals(Version.FASP1, message.getVersion());
		assertEquals(FaspMessage.Type.STATS, message.getType());
		assertEquals("/a b.txt", message.getFile());
		assertEquals("x: y", message.getDescription());
		assertEquals("", message.getSize());
		assertNull(message.getXferId());

		// When the message is written as FASP2 and parsed again, the type and file are kept, and
		// the version becomes the one passed to toWireString.
		FaspMessage again = parse(message.toWireString(Version.FASP2));
		assertEquals(Version.FASP2, again.getVersion());
		assertEquals(FaspMessage.Type.STATS, again.getType());
		assertEquals("/a b.txt", again.getFile());
	}

	/**
	 * Feeds FaspManager.readKey from a socket, as ascp would: a message split over two reads, then
	 * several in one read. A session that a remote client started is made and followed.
	 */
	@Test
	void messagesFollowedByTheManager() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Recorder recorder = new Recorder();
		fm.addListener(recorder);
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			// ascp is the writing end of the pair, and channel is the accepted end that the
			// manager reads.
			SocketChannel ascp = SocketChannel.open(server.getLocalAddress());
			SocketChannel channel = server.accept();

			send(ascp, "FASPMGR 2\nType: INIT\nOperation: Transfer\nCookie: split-cookie\nHo");
			// This first read holds an INIT cut off inside the Host header, so no session exists
			// yet. The manager must keep the partial text until the rest arrives.
			fm.readKey(channel);
			assertThrows(SessionNotFoundException.class, () -> fm.getSessionStatsByCookie("split-cookie"));
			send(ascp, "st: far.example\n\n");
			fm.readKey(channel);
			// Once the message is complete, the INIT creates a session with state CONNECTING, the
			// given host, and the remote flag set.
			SessionStats stats = fm.getSessionStatsByCookie("split-cookie");
			assertEquals(SessionState.CONNECTING, stats.getState());
			assertEquals("far.example", stats.getHost());
			assertTrue(stats.isRemote());

			// SESSION, two STATS and STOP arrive in one write and are all read by the single
			// readKey call below.
			send(ascp, "FASPMGR 2\nType: SESSION\nUser: bob\nDirection: Send\nRate: 5000\nMinRate: 5\nPolicy: Trickle\n"
					+ "Encryption: No\nTags: {\"a\":1}\nPreXferSourceFileCount: 1\nPreXferSourceBytes: 10\n\n"
					+ "FASPMGR 2\nType: STATS\nFile: /f\nSize: 10\nWritten: 0\n\n"
					+ "FASPMGR 2\nType: STATS\nFile: /f\nSize: 10\nWritten: 10\nTransferBytes: 10\nElapsedUsec: 7\n\n"
					+ "FASPMGR 2\nType: STOP\nFile: /f\nSize: 10\nWritten: 10\n\n");
			fm.readKey(channel);
			stats = fm.getSessionStatsByCookie("split-cookie");
			// The wire values are translated: Direction "Send" becomes "Upload", Policy "Trickle"
			// becomes LOW, and Encryption "No" becomes NONE.
			assertEquals(SessionState.TRANSFERRING, stats.getState());
			assertEquals("bob", stats.getUser());
			assertEquals("Upload", stats.getDirection());
			assertEquals(5000, stats.getTargetRateKbps());
			assertEquals(Policy.LOW, stats.getPolicy());
			assertEquals(Encryption.NONE, stats.getEncryption());
			assertEquals(1, stats.getTags().get("a").getAsInt());
			assertEquals(10, stats.getPreCalcTotalBytes());
			assertEquals(10, stats.getTotalTransferredBytes());
			assertEquals(7, stats.getElapsedUSec());
			// The STOP for /f counts one finished file, and the last FileInfo the Recorder
			// received shows all 10 bytes written.
			assertEquals(1, stats.getFilesComplete());
			assertEquals(10, recorder.files.get(recorder.files.size() - 1).getWrittenBytes());

			// DONE ends the session as FINISHED and removes it from the manager, so the cookie
			// lookup fails again.
			send(ascp, "FASPMGR 2\nType: DONE\n\n");
			fm.readKey(channel);
			assertEquals(SessionState.FINISHED, recorder.stats.getState());
			assertThrows(SessionNotFoundException.class, () -> fm.getSessionStatsByCookie("split-cookie"));
			// Across the six messages sent, the Recorder must see exactly these six events, in
			// this order.
			assertEquals(Arrays.asList(TransferEvent.CONNECTING, TransferEvent.SESSION_START, TransferEvent.FILE_START,
					TransferEvent.PROGRESS, TransferEvent.FILE_STOP, TransferEvent.SESSION_STOP), recorder.events);
			ascp.close();
		} finally {
			// The listener is removed even if an assertion fails, so later tests on the shared
			// singleton do not feed it.
			fm.removeListener(recorder);
		}
	}

	static void send(SocketChannel channel, String text) throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
		// The pause gives the bytes time to reach the other end before the test calls readKey
		// right after.
		Thread.sleep(50);
	}
}
