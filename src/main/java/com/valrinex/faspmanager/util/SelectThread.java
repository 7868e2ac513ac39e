package com.valrinex.faspmanager.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single thread to handle IO events using Java NIO.
 */
public class SelectThread extends Thread {

	/**
	 * Used in startServer as the ServerSocket SO_TIMEOUT, in milliseconds.
	 */
	public static int ACCEPT_TIMOUT_MS = 5000;//Make this 0 to wait forever.

	/**
	 * Selector for select thread.
	 */
	Selector selector = null;

	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SelectThread.class);
  
	/**
	 * Keeps handlers associated with selection keys. Other threads start servers and close or
	 * unregister channels while the select thread walks it.
	 */
	Map<SelectionKey, SelectHandler> keyToHandlerHash = new ConcurrentHashMap<>();

	/**
	 * Stops select thread.
	 */
	volatile boolean terminate = false;

	/**
	 * Keeps server sockets keys associated with their port numbers.
	 */
	Map<Integer, SelectionKey> portToKeyHash = new ConcurrentHashMap<>();

	/**
	 * Thread for processing incoming data. 
	 * 
	 * @throws IOException Failed to open selector
	 */
	public SelectThread() throws IOException {
		super("aspera.util.SelectThread");
		selector = SelectorProvider.provider().openSelector();
	}

	/**
	 * Makes sure that all channels and sockets associated with this handler
	 * within this thread are closed.
	 * 
	 * @param handler NIO select handler
	 */
	public void closeChannels(SelectHandler handler) {
		// Closing cancels the channel's keys, so cleanupChannels later drops them and calls
		// selectClosed.
		LinkedList<SelectableChannel> channels = getChannels(handler);
		for(SelectableChannel channel : channels) {
			try {
				channel.close();
			} catch (IOException e) {
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Returns all channels associated with the handler (should not be more than one).
	 *  
	 * @param handler NIO select handler
	 * @return List of all channels for this handler
	 */
	public LinkedList<SelectableChannel> getChannels(SelectHandler handler) {
		LinkedList<SelectableChannel> channels = new LinkedList<>();
		for(SelectionKey key : keyToHandlerHash.keySet()) {
			// Handlers are matched by identity, not by equals.
			if(handler == keyToHandlerHash.get(key)) {
				channels.add(key.channel());
			}
		}
		return channels;
	}

	/**
	 * Accepts new socket. Called from SelectThread operation.
	 * 
	 * @param key Selection key on ServerSocketChannel that has received a new connection
	 */
	private void opAccept(SelectionKey key) {
		ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
		SocketChannel newChannel = null;
		try {
			newChannel = ssc.accept();
			newChannel.configureBlocking(false);//Make it non-blocking so it can be multiplexed.
			// The listening key's handler decides; the handler it returns, which may be a
			// different object, then serves the new channel.
			SelectHandler newChannelHandler = keyToHandlerHash.get(key).selectAccepted(newChannel);
			if(newChannelHandler != null) {//If they actually took it...
				//Tell selector that we're interested in any message on this channel.
				SelectionKey newKey = newChannel.register(selector, SelectionKey.OP_READ);
				keyToHandlerHash.put(newKey, newChannelHandler);
			}
		} catch (IOException e) {
			LOGGER.error("Error accepting connection: "+e.getLocalizedMessage(), e);
			try {
				if(newChannel != null) {
					newChannel.close();
				}
			} catch (IOException e2) {
				LOGGER.warn(e.getLocalizedMessage(), e2);
			}
		}
	}

	/**
	 * Runs select thread.
	 */
	public void run() {
		LOGGER.debug("Starting select thread.");
		while(!terminate) {
			try {
				// Waits at most 100 ms, so terminate() is noticed within about that time even when
				// there is no traffic.
				selector.select(100);
			} catch(IOException e) {
				LOGGER.warn(e.getLocalizedMessage());
				// A failed select skips dispatch and cleanup for this round.
				continue;
			}
			try {
				walkThroughMessages();
				cleanupChannels();
			} catch(Throwable t) {
	      LOGGER.error("Unexpected select thread error: "+t,t);
			}
		}
		LOGGER.debug("Cleaning up select thread");
		try {
			// On exit every registered channel is closed before the selector; handlers get no
			// selectClosed call here.
			for(SelectionKey key : keyToHandlerHash.keySet()) {
				key.channel().close();
			}
			selector.close();
		} catch (IOException e) {
			LOGGER.warn(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Dispatches the ready selection keys to their handlers.
	 */
	private void walkThroughMessages() {
		Iterator<SelectionKey> readyIt = selector.selectedKeys().iterator();
		while(readyIt.hasNext()) {
			SelectionKey key = readyIt.next();
			// The selector never clears its selected-key set by itself, so each key is removed here,
			// before its handler runs, or it comes back on the next pass even if the handler throws.
			readyIt.remove();
			try {
				// Keys canceled since the select are skipped here; cleanupChannels removes them
				// from the map later.
				if(!key.isValid()) {
					LOGGER.debug("Selection key was canceled");
					continue;
				}
				if(key.isAcceptable()) {
					opAccept(key);
				} else if(key.isReadable()) {
					SocketChannel channel = (SocketChannel)key.channel();
					SelectHandler handler = keyToHandlerHash.get(key);
					handler.selectRead(channel);
				} else {
					LOGGER.error("Unexpected selection key operation.");
				}
			} catch(Throwable t) {
				LOGGER.error("Error walking through messages with selection key: "+key, t);
			}
		}
	}

	/**
	 * Cleans up canceled channels.
	 */
	private void cleanupChannels() {
		//Here we remove ones that make "key.isValid" go false as the result of a cancel() or
		//other asynch close.
		Iterator<SelectionKey> keyIt = keyToHandlerHash.keySet().iterator();
		while(keyIt.hasNext()) {
			SelectionKey key = keyIt.next();
			try {
				// Removing through the iterator keeps the keySet iteration valid.
				if(!key.isValid()) {//We could have canceled this because of close() or remoteDisconnect or there was a socket closed exception.
					// A listening channel is only dropped: selectClosed takes a connected channel.
					if(key.channel() instanceof SocketChannel) {
						SocketChannel channel = (SocketChannel)key.channel();
						SelectHandler handler = keyToHandlerHash.get(key);
						handler.selectClosed(channel);
					}
					keyIt.remove();
				}
			} catch(Throwable t) {
				LOGGER.error("Error in cleanup channels with selection key: "+key, t);
			}
		}
		//Clean up the dead listeners...
		Iterator<Integer> portIt = portToKeyHash.keySet().iterator();
		while(portIt.hasNext()) {
			Integer i = portIt.next();
			// A listener entry goes once its key is invalid, so startServer can open that port
			// number again.
			if(!portToKeyHash.get(i).isValid()) {
				portIt.remove();
			}
		}
	}

	/**
	 * Multiplexes a new server socket channel with the selector. 
	 * 
	 * @param port Port to listen on. If specify -1, then the port will be assigned automatically.
	 * @param handler Handler that will receive notifications about server's sockets
	 * @return port Port that this server socket is listening to
	 * @throws IOException Unable to create a server
	 */
	public int startServer(int port, SelectHandler handler) throws IOException {
    // Only an exact, already bound port matches; -1 or 0 always opens a new socket because entries
    // are keyed by the real port.
    if(portToKeyHash.get(port) != null) {
      LOGGER.warn("Already listening on port " + port);
      return(port);
    }

		LOGGER.debug("Initializing server socket on port "+port);
		
		ServerSocketChannel ssc = null;
		ServerSocket ss = null;
		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			ss = ssc.socket();
			// Both 0 and negative ports bind to an ephemeral port chosen by the system.
			if(port <= 0) {
				ss.bind(null);//automatically decide what the port will be.
			} else {
				ss.bind(new InetSocketAddress(port));
			}
			
			ss.setSoTimeout(ACCEPT_TIMOUT_MS);
			
			SelectionKey key = ssc.register(selector, SelectionKey.OP_ACCEPT);
			keyToHandlerHash.put(key, handler);
			// Keyed by the actual bound port, so an automatically assigned port is what later
			// lookups and the return value see.
			portToKeyHash.put(ss.getLocalPort(), key);
			LOGGER.debug("Server socket initialized: "+ss.toString());//Includes ephemeral port if port == -1.
			return(ss.getLocalPort());
		} catch(IOException e) {
			LOGGER.error("Error starting server socket on port "+port+": "+e.getLocalizedMessage(),e);
			try {
				// Closing the ServerSocket also closes its channel, so only one of the two needs
				// closing.
				if(ss != null) {
					ss.close();
				} else if(ssc != null) {
					ssc.close();
				}
			} catch (IOException e2) {
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * Multiplexes a new server socket channel with the selector. The port to listen is 
	 * assigned automatically. See {@link #startServer(int, SelectHandler)}
	 * 
	 * @param handler Handler that will receive notifications about server's sockets
	 * @return port Port that this server socket is listening to
	 * @throws IOException Unable to create a server
	 */
	public int startServer(SelectHandler handler) throws IOException {
		return(startServer(-1, handler));
	}

	/**
	 * Stops select thread.
	 */
  public void terminate() {
    LOGGER.debug("Stopping select thread");
		// Only sets the flag; run() sees it after the current select returns, within about 100 ms.
		terminate = true;
	}

	/**
	 * Unregisters this channel for any further work.
	 * 
	 * @param channel Channel to unregister
	 */
	public void unregisterChannel(SelectableChannel channel) {
		for(SelectionKey key : keyToHandlerHash.keySet()) {
			if(channel == key.channel()) {
				// Cancel only; the map entry is removed and selectClosed is called in
				// cleanupChannels on the select thread.
				key.cancel(); //will be removed from key maps in cleanup.
			}
		}
	}

}
