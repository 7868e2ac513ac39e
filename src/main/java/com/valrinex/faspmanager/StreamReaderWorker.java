package com.valrinex.faspmanager;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class implements fasp(m)-io subsession.
 * 
 * It obtains data by subsequent read calls on the StreamReader and sends each block
 * as a write message, until the reader returns a block of length -1 or the worker is stopped.
 */
class StreamReaderWorker extends StreamWorker {
	
	private final StreamReader source;
	
	
	StreamReaderWorker(StreamReader source, String destination, SocketChannel mgmtChan) {
		super(destination, mgmtChan);
		this.source = source;
	}
	
	@Override
	void runSession() {
		writePutMessage();
		long bytesRead = 0;
		// stop is only checked between blocks, so a blocking read() delays stopping.
		while(!stop) {
			StreamReadBlock b = source.read();
			if (b.length == -1)
				break;
			// Position -1 means append at the running total. For example, blocks of 100 and 50
			// bytes go to 0 and 100.
			final long writePosition = b.position == -1 ? bytesRead : b.position;
			ByteBuffer writeMessageBody = ByteBuffer.wrap(b.buffer, 0, b.length);
			writeWriteMessage(writeMessageBody, writePosition, b.length);
			bytesRead += b.length;
		}
		writeCloseMessage();
	}

}
