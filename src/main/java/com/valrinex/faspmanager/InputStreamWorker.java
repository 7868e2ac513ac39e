/*
 * Streams an InputStream to its destination over the management channel: sends a put message,
 * fills a fixed-size buffer and sends it as a write message at the current offset each time it
 * fills or the stream ends, and sends a close message at the end, even after a read error or a
 * stop request.
 */
package com.valrinex.faspmanager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class InputStreamWorker extends StreamWorker {
    private final InputStream source;


    InputStreamWorker(InputStream source, String destination, SocketChannel mgmtChan) {
        super(destination, mgmtChan);

        this.source = source;
    }


    void runSession() {
        try {
            writePutMessage();

            byte[] readBuff = new byte[CHUNK_SIZE];

            int bytesRead = 0;
            long writeOffset = 0L;
            while (!this.stop) {
                // Each read fills only the rest of the buffer, so several short reads build up
                // into one write; -1 adds nothing.
                int n = this.source.read(readBuff, bytesRead, readBuff.length - bytesRead);
                bytesRead += (n > 0 ? n : 0);
                // send only once the buffer is full or the stream has ended
                if ((bytesRead == readBuff.length) || (n == -1)) {
                    if (bytesRead > 0) {
                        ByteBuffer writeMessageBody = ByteBuffer.wrap(readBuff, 0, bytesRead);
                        writeWriteMessage(writeMessageBody, writeOffset, bytesRead);
                    }
                    if (n == -1) {
                        break;
                    }
                    // The offset advances by each full chunk: after the first, the next chunk
                    // starts at CHUNK_SIZE.
                    writeOffset += bytesRead;
                    bytesRead = 0;
                }
            }

        } catch (IOException e) {
            // Read errors are logged, not rethrown; the finally block still closes the transfer.
            LOGGER.error("InputStreamWorker for destination " + this.destination
                    + " failed to read from source InputStream. IOException: " + e.getMessage());
        } finally {
            writeCloseMessage();
        }
    }
}
