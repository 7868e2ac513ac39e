/*
 * Checks that StreamReaderWorker, running in its own thread, sends each block it takes from a
 * StreamReader over a channel as a message with Offset and Size headers followed by the raw bytes,
 * and ends with a CLOSE message. The reading side parses the headers from the other end of a
 * loopback connection and skips the payloads, so it only needs to keep the last offset.
 */
package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The WRITE messages of a StreamReader's blocks, read off the management connection. */
class StreamReaderWorkerTest {

	@Test
	void appendedBlocksPastTwoGibibytes() throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open()
				.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				SocketChannel channel = SocketChannel.open(server.getLocalAddress());
				InputStream in = new BufferedInputStream(server.accept().socket().getInputStream())) {
			// 33 blocks of 64 MiB, each appended after the ones before.
			byte[] block = new byte[1 << 26];
			// The counter sits in an array so the lambda can decrement it. After 33 blocks, each
			// further call returns a block with no buffer.
			int[] left = {33};
			new Thread(new StreamReaderWorker(() -> {
				StreamReadBlock b = new StreamReadBlock();
				if (left[0]-- > 0) {
					b.buffer = block;
					b.length = block.length;
				}
				return b;
			}, "big", channel)).start();

			long lastOffset = -1;
			String line;
			while (!(line = readLine(in)).equals("Type: CLOSE")) {
				if (line.startsWith("Offset: ")) {
					lastOffset = Long.parseLong(line.substring(8));
				} else if (line.startsWith("Size: ")) {
					// The line after Size is consumed, and then Size bytes of payload are skipped,
					// so the next readLine starts on a header.
					readLine(in);
					in.skipNBytes(Long.parseLong(line.substring(6)));
				}
			}
			// The 33rd block starts at 32 × 2^26 = 2^31 = 2147483648, one past Integer.MAX_VALUE,
			// so the worker has to keep its offsets as longs.
			assertEquals(32L << 26, lastOffset);
		}
	}

	static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads one byte at a time up to '\n', leaving the stream at the first byte after it. End
		// of stream before a newline throws EOFException.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			line.write(c);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
