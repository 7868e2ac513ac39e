package com.valrinex.faspmanager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract StreamWorker class is used as a base for stream workers. The workers form their payloads in ASCP
 * control messages which are passed to ASCP through the management socket.
 */
abstract class StreamWorker implements Runnable {

  protected static final Logger LOGGER = LoggerFactory.getLogger(StreamWorker.class);

  /**
   * Chunk size in bytes: 128 * 1024 = 131072.
   */
  static final int CHUNK_SIZE = 128 * 1024;

  /**
   * Set to true to request that the worker stops.
   */
  protected volatile boolean stop = false;

  /**
   * Destination named in every management message of this worker.
   */
  protected final String destination;

  /**
   * ASCP management socket, passed in by the creator of the worker.
   */
  private final SocketChannel mgmtChan;

  StreamWorker(String destination, SocketChannel mgmtChan) {
    this.destination = destination;
    this.mgmtChan = mgmtChan;
  }

  private void writeToManagement(String message) {
    try {
      // The charset-by-name overload declares UnsupportedEncodingException, a subclass of
      // IOException, so it is caught and logged here.
      writeToManagement(ByteBuffer.wrap(message.getBytes("UTF-8")));
    } catch (IOException e) {
      LOGGER.error("InputStreamWorker for destination " + destination
          + " failed to get bytes for message to management. " + "Message: " + message + ", IOException: "
          + e.getMessage());
    }
  }

  private void writeToManagement(ByteBuffer b) {
    try {
      // A channel write may consume only part of the buffer, so it repeats until nothing remains.
      // A failure is logged, not rethrown, and stops the worker. Other threads write on the same
      // channel: each message goes out whole under the channel's lock.
      synchronized (mgmtChan) {
        while (b.hasRemaining()) {
          mgmtChan.write(b);
        }
      }

    } catch (IOException e) {
      LOGGER.error("InputStreamWorker for destination " + destination
          + " failed to write stream payload to ASCP " + "Management SocketChannel. IOException: " + e.getMessage());
      stop = true;
    }
  }

  void writePutMessage() {
    // The empty line after the last header ends the message.
    String putMessage = String.format("FASPMGR 4\n" + "Type: PUT\n" + "Destination: %s\n" + "\n", destination);

    writeToManagement(putMessage);
  }

  /**
   * The header has to go out before the body, and the trailing blank lines follow it. Size comes
   * from the caller and is not checked against body.remaining().
   */
  void writeWriteMessage(ByteBuffer body, long writeOffset, int size) {
    String writeMessageHeader = String.format("FASPMGR 4\n" + "Type: WRITE\n" + "Destination: %s\n" + "Offset: %d\n"
        + "Size: %d\n" + "\n", destination, writeOffset, size);

    synchronized (mgmtChan) {
      writeToManagement(writeMessageHeader);
      writeToManagement(body);
      writeToManagement("\n\n");
    }
  }

  void writeCloseMessage() {
    String closeMessage = String.format("FASPMGR 4\n" + "Type: CLOSE\n" + "Destination: %s\n" + "\n", destination);

    writeToManagement(closeMessage);
  }

  abstract void runSession();

  @Override
  public void run() {
    runSession();
  }

  /**
   * This only sets the volatile flag. It has an effect only where runSession checks it.
   */
  public void stop() {
    stop = true;
  }

}
