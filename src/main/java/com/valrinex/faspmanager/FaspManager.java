package com.valrinex.faspmanager;

import com.valrinex.faspmanager.util.PathCleaner;
import com.valrinex.faspmanager.util.SelectHandler;
import com.valrinex.faspmanager.util.SelectThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Entry point for using the Aspera fasp Manager.
 * </p>
 * <p>
 * Note, most of the methods throw exceptions if the given session id is not
 * recognized.
 * </p>
 * <p>
 * There is only one instance of this class that can exist, and that is returned
 * by {@code getSingleton}. It uses the default session specifications unless
 * a {@code SessionFactory} is set to create a custom session instance. To set
 * such a custom factory use {@code setSessionFactory}.
 * </p>
 */

public class FaspManager {

	/**
	 * Set by getSingleton before start(), and used by doStartSession for every locally started
	 * session.
	 */
	private SessionFactory sessionFactory;

	/**
	 * Initial capacity of each per-channel read buffer (8192 bytes). A buffer that one unfinished
	 * message fills is replaced by one twice as large, holding the same bytes.
	 */
	private static final int BUFSIZE = 8 * 1024; // 8K

	/**
	 * Returns the number of global transfer listeners.
	 */
	public int getListenerCount() {
		// Counts only global listeners. Per-session listeners added through addSessionListener are
		// not included.
		return transferListeners.size();
	}

	/**
	 * When the managementSocket identifies that a socket has data waiting to be
	 * read, this processes that channel. When the data forms a line, that line
	 * is handed to the current FaspMessage to be processed as a line up to a
	 * full Aspera management message.
	 * 
	 * When the managementSocket has a new connection waiting, this handler is
	 * returned to process the new connection.
	 */
	class FmManagementSelectHandler implements SelectHandler {

		/**
		 * At this point we don't have any data to process. We will be called
		 * again with selectRead() when data is present, so just accept and
		 * keep going.
		 */
		@Override
		public SelectHandler selectAccepted(final SocketChannel channel) {
			// Returning this handler means later reads on the accepted channel come back through
			// selectRead.
			LOGGER.debug("Management connection accepted: " + channel);
			return this;
		}

		@Override
		public void selectClosed(final SocketChannel channel) {
			// Leftover bytes are drained only for channels already bound to a session. An unbound
			// channel is dropped without a final read.
			if (socketChannelToSessionHash.get(channel) != null) {
				// Check if it has anything left to read before closing
				readKey(channel);
			}
		}

		@Override
		public void selectRead(final SocketChannel channel) {
			readKey(channel);
		}

	}

	/**
	 * Any event that a FileTransferSession passes on will be transfered
	 * to all TransferListeners in the FaspManager.transferListeners list.
	 */
	class FMTransferListener implements TransferListener {
		@Override
		public void fileSessionEvent(TransferEvent transferEvent, SessionStats sessStats,
				FileInfo currentFileInfo) {
			// Relays each session event to every global listener, in the order they were added. It
			// walks a copy, so listeners may be added or removed meanwhile.
			Iterator<TransferListener> iter = new ArrayList<TransferListener>(transferListeners).iterator();
			while (iter.hasNext()) {
				iter.next().fileSessionEvent(transferEvent, sessStats, currentFileInfo);
			}
		}
	}

	// the singleton
	static volatile FaspManager fm = null;

	private static final Logger LOGGER = LoggerFactory.getLogger(FaspManager.class);

	/**
	 * Creates and initializes the Aspera fasp Manager if needed, otherwise
	 * returns the existing singleton.
	 * 
	 * @return the Aspera fasp Manager
	 */
	public static synchronized FaspManager getSingleton() throws InitializationException {
		// The method is synchronized, so only one instance is created. The factory is installed
		// before start() so that startTransfer has a factory as soon as the singleton is returned.
		if (fm == null) {
			fm = new FaspManager();
			fm.setSessionFactory(new SessionFactory() {
				@Override
				public FileTransferSession createSession(TransferOrder order) {
					return new FileTransferSession(order);
				}
			});
			try {
				fm.start();
			} catch (InitializationException e) {
				// A failed start leaves no singleton, so the next call tries again.
				fm = null;
				throw e;
			}
		}
		return fm;
	}

	/**
	 * Extracts the next line from the buffer based on UNIX newlines (\n).
	 * Returns null when no complete line is left.
	 */
	private static byte[] nextLine(ByteBuffer b) {
		// Returns the line including its trailing '\n' and leaves the position just after it.
		// Example: "ab\ncd" at position 0 yields the 3 bytes "ab\n" and leaves position 3. The
		// next call finds no newline, resets to 3 and returns null. The buffer's mark is
		// overwritten on every call.
		b.mark(); // Mark beginning of data.
		while (true) { // Loop through bytes in buffer.
			if (b.remaining() == 0) { // End of buffer without finding a newline
				b.reset(); // Rest to beginning.
				return null;
			}

			// Advance one from the last position to grab the next character
			byte c = b.get();
			if (c == '\n') { // Found EOL
				break;
			}
		}
		// Record the position just after the EOL and return to the Mark.
		int lineEnd = b.position();
		b.reset();
		// The line runs from the current position up to and including the
		// EOL. After reading it, the position is at the beginning of the
		// next line.
		byte[] retval = new byte[lineEnd - b.position()];
		// Length is lineEnd minus the start of the line. In the example that is 3 - 0 = 3.
		b.get(retval, 0, lineEnd - b.position());
		return retval;
	}

	/** Key is SocketChannel, value is ByteBuffer */
	private final Hashtable<SocketChannel, ByteBuffer> channelToBufferHash = new Hashtable<SocketChannel, ByteBuffer>();

	/**
	 * Locally started sessions are indexed here only when the order has a non-empty cookie.
	 */
	private final Hashtable<String, FileTransferSession> cookieToSessionHash = new Hashtable<String, FileTransferSession>();
	private final List<TransferListener> transferListeners = Collections
			.synchronizedList(new LinkedList<TransferListener>());
	private final FMTransferListener fmSessionListener = new FMTransferListener();

	private boolean isManagementPortPublic = false;

	private SelectThread selectThread = null;

	private PathCleaner pathCleaner = null;

	/**
	 * Keyed by session ID. Every public per-session method looks the session up here and throws
	 * SessionNotFoundException when the ID is absent.
	 */
	private final Hashtable<String, FileTransferSession> sessionHash = new Hashtable<String, FileTransferSession>();

	/**
	 * Binds a management connection to its session. The binding is made on the first message read
	 * from that channel.
	 */
	private final Hashtable<SocketChannel, FileTransferSession> socketChannelToSessionHash =
			new Hashtable<SocketChannel, FileTransferSession>();

	private SessionAuthorizer globalAuthorizer = null;
	private boolean authorizationEnabled = false;
	private boolean faspDebugEnabled = false;
	/**
	 * Stays 0 until start() succeeds. It is passed to every session started, and it is the value
	 * written to the port file.
	 */
	private int activeMgmtPort = 0;

	/**
	 * Thwarts instantiation by users since the fasp Manager is a singleton.
	 */
	private FaspManager() {
	}

	/**
	 * Adds a global TransferListener which listens to events on all
	 * transfer sessions started through this instance of FaspManager.
	 */
	public void addListener(final TransferListener listener) {
		// Null is rejected here so that FMTransferListener never calls into a null element.
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}

		transferListeners.add(listener);
	}

	/**
	 * Adds a relative TransferListener which listens to events on a specific
	 * transfer session started through this instance of fasp Manager. This also
	 * called local transfer listeners, or local listeners.
	 *
	 * @param sessionId
	 *            ID for the session.
	 * @param listener
	 *            TransferListener to be registered.
	 */
	public void addSessionListener(final String sessionId, final TransferListener listener)
			throws SessionNotFoundException {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.addListener(listener);
	}

	/**
	 * Specifies the source of data to be transferred. The source is specified as
	 * a stream and the destination path on the remote host, the path is relative
	 * to the destination folder specified in the session.
	 *
	 * @param id
	 *            ID for the session.
	 * @param source
	 *            The stream to be transfered.
	 * @param destination
	 *            destination path on the remote host, relative to the destination
	 *            folder specified in the session.
	 * @throws ControlException
	 *             It's impossible to continue the operation for now. The
	 *             ControlException is is only thrown in unexpected cases.
	 * @throws InvalidOperationException
	 * @throws StateException
	 */
	public void addSource(final String id, final InputStream source, final String destination)
			throws SessionNotFoundException, ControlException, StateException, InvalidOperationException,
			SerializedStreamException {
		// Arguments are checked before the session lookup, so a blank destination raises
		// IllegalArgumentException even for an unknown ID.
		if (source == null || destination == null || destination.trim().isEmpty()) {
			throw new IllegalArgumentException("Source and destination  should be specified. Source ["
					+ source + "] Destination [" + destination + "]");
		}
		FileTransferSession s = sessionHash.get(id);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.addSource(source, destination);
	}

	/**
	 * Specifies the source of data to be transferred. The source is specified as
	 * a stream and the destination path on the remote host, the path is relative
	 * to the destination folder specified in the session.
	 *
	 * @param id
	 *            ID for the session.
	 * @param source
	 *            The stream to be transfered.
	 * @param destination
	 *            destination path on the remote host, relative to the destination
	 *            folder specified in the session.
	 * @throws ControlException
	 *             It's impossible to continue the operation for now. The
	 *             ControlException is is only thrown in unexpected cases.
	 * @throws InvalidOperationException
	 * @throws StateException
	 */
	public void addSource(final String id, final StreamReader source, final String destination)
			throws SessionNotFoundException, ControlException, StateException, InvalidOperationException {
		if (source == null || destination == null || destination.trim().isEmpty()) {
			throw new IllegalArgumentException("Source and destination  should be specified. Source ["
					+ source + "] Destination [" + destination + "]");
		}
		FileTransferSession s = sessionHash.get(id);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.addSource(source, destination);
	}

	/**
	 * Adds an additional source path to an already started session. This source
	 * path is not specified when the session start command is issued. It can be
	 * used to add source file paths One at a time when the commulative file list
	 * is big.
	 *
	 * <pre>
	 *
	 *  These sources follow this scheme:
	 *
	 *  {@code server.example:/source/path/one/file.txt}
	 *  {@code server.example:/source/path/two/file.mp3}
	 *
	 *  Windows Upload Example:
	 *
	 *  {@code C:/data/file_one.txt} -->
	 *  {@code server.example:/tmp/destination/file_one.txt}
	 *  {@code C:/data/file_two.tmp} -->
	 *  {@code server.example:/tmp/destination/file_two.tmp}
	 *
	 *  Mac | Linux Download Example:
	 *
	 *  {@code ~/data/transferfile.xls} -->
	 *  {@code /data/level12/}
	 *  </pre>
	 *
	 * @param id
	 *            ID for the source session.
	 * @param source
	 *            The path to the file to be transfered.
	 * @param destination
	 *            Destination path on the remote host, relative to the destination
	 *            folder specified in the session.
	 * @throws ControlException
	 *             It's impossible to continue the operation for now. The
	 *             ControlException is is only thrown in unexpected cases.
	 * @throws InvalidOperationException
	 * @throws StateException
	 */
	public void addSource(final String id, final String source, final String destination)
			throws SessionNotFoundException, ControlException, StateException, InvalidOperationException {
		addSource(id, source, destination, 0, 0);
	}

	/**
	 * Adds an additional source path to an already started session. This source
	 * path is not specified when the session start command is issued. It can be
	 * used to add source file paths One at a time when the commulative file list
	 * is big.
	 *
	 * <pre>
	 *
	 *  These sources follow this scheme:
	 *
	 *  {@code server.example:/source/path/one/file.txt}
	 *  {@code server.example:/source/path/two/file.mp3}
	 *
	 *  Windows Upload Example:
	 *
	 *  {@code C:/data/file_one.txt} -->
	 *  {@code server.example:/tmp/destination/file_one.txt}
	 *  {@code C:/data/file_two.tmp} -->
	 *  {@code server.example:/tmp/destination/file_two.tmp}
	 *
	 *  Mac | Linux Download Example:
	 *
	 *  {@code ~/data/transferfile.xls} -->
	 *  {@code /data/level12/}
	 *  </pre>
	 *
	 * @param id
	 *            ID for the source session.
	 * @param source
	 *            The path to the file to be transfered.
	 * @param destination
	 *            Destination path on the remote host, relative to the destination
	 *            folder specified in the session.
	 * @param startByte
	 *            The first byte on the file that should start the transfer.
	 * @param endByte
	 *            The last byte on the file that should end the transfer.
	 * @throws ControlException
	 *             It's impossible to continue the operation for now. The
	 *             ControlException is is only thrown in unexpected cases.
	 * @throws InvalidOperationException
	 * @throws StateException
	 */
	public void addSource(final String id, final String source, final String destination,
			final long startByte, final long endByte)
					throws SessionNotFoundException, ControlException, StateException,
					InvalidOperationException {
		if (source == null || destination == null || source.trim().isEmpty()
				|| destination.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Source and destination paths should be specified. Source [" + source
					+ "] Destination [" + destination + "]");
		}
		FileTransferSession s = sessionHash.get(id);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.addSource(source, destination, startByte, endByte);
	}

	/**
	 * Cancels an already started session. If the session does not exist,
	 * SessionNotFoundException is thrown. This sends a cancel Signal to ascp
	 * immediately, the session is cleaned up later.
	 */
	public void cancelTransfer(final String sessionId) throws SessionNotFoundException, ControlException {
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.cancel();
	}

	/**
	 * Terminates an already started session. If the session does not exist,
	 * SessionNotFoundException is thrown. This sends a [terminate Signal] to ascp
	 * immediately, the session is cleaned up later.
	 */
	public void terminateTransfer(final String sessionId)
			throws SessionNotFoundException, ControlException {
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.terminate();
	}

	SessionAuthorizer getAuthorizer() {
		return globalAuthorizer;
	}

	/**
	 * Returns the {@code implementation version} of the fasp Manager jar.
	 *
	 * @return the version of the fasp Manager jar.
	 */
	public String getReleaseVersion() {
		String releaseVersion = getClass().getPackage().getImplementationVersion();
		// Implementation version comes from the jar manifest. It is absent when the classes are
		// not loaded from such a jar.
		return (releaseVersion != null) ? releaseVersion : "NOT DEFINED";
	}

	/**
	 * Returns the list of ALL session IDs.
	 *
	 * @return the list of ALL session IDs.
	 */
	public List<String> getSessionIDList() {
		// Returns a snapshot copy in no defined order. Sessions added or removed later are not
		// reflected in it.
		Enumeration<String> sessionIdEnum = sessionHash.keys();
		List<String> sessIdList = new ArrayList<String>();
		while (sessionIdEnum.hasMoreElements()) {
			sessIdList.add(sessionIdEnum.nextElement());
		}
		return sessIdList;
	}

	/**
	 * Gets the session stats.
	 *
	 * @param sessionId
	 *            the id of the session.
	 * @return the session stats.
	 */
	public SessionStats getSessionStats(final String sessionId) throws SessionNotFoundException {
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		return s.getStats();
	}

	/**
	 * Retrieves statistics based on the fasp session cookie
	 *
	 * @param cookie
	 *            the cookie to use
	 * @return the session stats
	 */
	public SessionStats getSessionStatsByCookie(final String cookie) throws SessionNotFoundException {
		FileTransferSession sess = cookieToSessionHash.get(cookie);
		if (sess == null) {
			throw new SessionNotFoundException("cookie not found");
		}
		return sess.getStats();
	}

	/**
	 * Returns the state of authorization of session initial requests.
	 */
	public boolean isAuthorizationEnabled() {
		return authorizationEnabled;
	}

	public boolean isManagementPortPublic() {
		return isManagementPortPublic;
	}

	/**
	 * Checks to see if this instance of the fasp Manager is running.
	 *
	 * @return true if the fasp Manager is running, false otherwise.
	 */
	public boolean isRunning() {
		// False before start() and after the select thread has ended.
		return selectThread != null && selectThread.isAlive();
	}

	/**
	 * This method is responsible for processing an Aspera management message found
	 * in the data of a a selected socket (that has data to offer). This method
	 * will be called for a message that arrived on an established connection.
	 */
	private void processMessage(FaspMessage message, SocketChannel sc) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(message.toString());

		// The first message on an unbound channel decides which session that channel belongs to.
		FileTransferSession session = socketChannelToSessionHash.get(sc);
		if (session == null) {
			UUID xferId = message.getXferId();
			String userStr = message.getUserStr();

			// An unbound channel is matched to an existing session whose ID equals the message's
			// userStr.
			session = sessionHash.get(userStr);
			if (session == null) {
				// Only a "Transfer" message may create a session. Any other message on an unknown
				// channel is logged and dropped.
				if (!"Transfer".equals(message.getOperation())) {
					LOGGER.warn("Got null session for message: " + message);
					return;
				}
				// new session, add it to the hashes.
				session = new FileTransferSession();

				// use the xfer id provided in the message (for session
				// recovery)
				if (xferId != null) {
					// Reusing the xfer id from the message keeps a recovered session under the
					// same transfer id.
					session.setXferId(xferId);
				}

				sessionHash.put(session.getId(), session);
				cookieToSessionHash.put(message.getCookie(), session);

				session.addListener(fmSessionListener);
			}
			socketChannelToSessionHash.put(sc, session);
			session.setChannel(sc);
			LOGGER.debug("{} - new session", session.getId());
		}
		try {
			session.processMgmtMessage(message);
		}
		catch (IOException e) {
			LOGGER.error(session.getId() + " - Error processing management message: " + e.getLocalizedMessage(), e);
		}

		if (session.isFinished()) {
			removeFinishedSession(session);
		}
	}

	/**
	 * A finished session is removed from all four maps, whatever ended it. Its cleanable paths are
	 * handed over before the entries go.
	 */
	void removeFinishedSession(Session session) {
		if (pathCleaner != null) {
			pathCleaner.addPath(session.getCleanablePaths());
		}

		// Since this session is finished, remove it from the
		// session list.
		sessionHash.remove(session.getId());
		// Another session may share the cookie: only this session's entry goes.
		cookieToSessionHash.remove(session.cookie, session);
		if (session.getChannel() != null) {
			socketChannelToSessionHash.remove(session.getChannel());
			channelToBufferHash.remove(session.getChannel());
		}
	}

	/**
	 * Reads the management socket message as it was received from ascp. It doesn't
	 * matter what form the socket channel is in when reading, it's read, and the
	 * data is only handled based on the contents when complete lines are found.
	 */
	void readKey(SocketChannel sc) {
		// Read incoming bytes
		int len = 0;
		// One buffer per channel, created on first read. It keeps bytes of an incomplete message
		// between calls.
		ByteBuffer data = channelToBufferHash.get(sc);
		if (data == null) {
			data = ByteBuffer.allocate(BUFSIZE);
			channelToBufferHash.put(sc, data);
		}

		try {
			// Reads are appended after any partial message kept by the previous call.
			len = sc.read(data);
		} catch (IOException e) {
			// A failed read is turned into a synthesized ERROR message so the bound session and
			// its listeners see the failure before the channel is closed.
			FileTransferSession session = null;
			if (socketChannelToSessionHash.containsKey(sc)) {
				session = socketChannelToSessionHash.get(sc);
				LOGGER.error(session.getId() + " - Management socket (" + sc.socket()
				+ ") closed unexpectedly - " + e.getLocalizedMessage());

				/* Send an error message due to the socket being closed */
				FaspMessage message = new FaspMessage();
				message.setSocketChannel(sc);
				message.setType(FaspMessage.Type.ERROR);
				message.setInternalMessage(session.errDescription);
				message.setCode("11");
				message.setDescription("ascp closed management connection unexpectedly");
				message.setVersion(session.faspVersion);
				processMessage(message, sc);
			} else {
				LOGGER.error("Socket (" + sc.socket() + ") closed unexpectedly!", e);
			}
			try {
				sc.close();
			} catch (IOException e2) {
				LOGGER.warn(e.getLocalizedMessage(), e2);
			}
			return;
		}

		// If nothing to read, just continue.
		if (len == 0)
			return;

		// If EOF, shutdown. close the channel now.
		if (len == -1) {
			// On EOF the channel is closed. Bytes of an unterminated message left in the buffer
			// are not processed.
			try {
				sc.close();
			} catch (IOException e) {
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
			return;
		}

		// If we got some data, handle it.
		data.flip(); // Prepare for reading.

		// The loop ends only through the return when no complete line is left. That return always
		// leaves the buffer compacted and ready for the next sc.read.
		while (true) {
			// Allocate a new FaspMessage. This will be a message that has not
			// yet started to be built, therefore, it has no data associated
			// with it.
			FaspMessage message = new FaspMessage();
			message.setSocketChannel(sc);

			// Start of the message currently being read from the buffer.
			int msgStartPosition = data.position();

			// Run through the buffer identifying lines of output. Each
			// line is passed to the FaspMessage object, which returns true
			// when the message is complete. When that is true, the message is
			// processed and the loop begins again for a brand new message.
			boolean eol;
			do {
				// Get one line from the byte buffer.
				byte[] nextLine = nextLine(data);

				// When no more complete lines are in the buffer, keep the bytes
				// of the half-read message at the beginning of the buffer and
				// wait for more data. The message is rebuilt from them on the
				// next readKey.
				if (nextLine == null) {
					// Example: 13 unconsumed bytes from position 0. They are copied to the front,
					// the buffer is cleared, and after the put the position is 13, so the next
					// read appends after them. With no leftover bytes the copy is empty and the
					// buffer ends up empty.
					data.position(msgStartPosition);
					byte[] remaining = new byte[data.limit() - msgStartPosition];
					data.get(remaining, 0, data.limit() - msgStartPosition);
					data.clear();
					data.put(remaining);
					if (!data.hasRemaining()) {
						// One message fills the buffer: a larger one takes over its bytes.
						ByteBuffer larger = ByteBuffer.allocate(data.capacity() * 2);
						data.flip();
						larger.put(data);
						channelToBufferHash.put(sc, larger);
					}
					return;
				}

				eol = false;
				// Each line, including its '\n', is decoded as UTF-8 and fed to the message until
				// it reports completion.
				try {
					// Give the line to the message for processing.
					eol = message.processLine(new String(nextLine, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LOGGER.warn(e.getLocalizedMessage(), e);
					// Every Java platform must support UTF-8, so this branch is not expected to
					// run.
					throw new Error("UTF-8 not supported. Installation broken ?");
				}
			} while (!eol);

			// Process the complete message.
			processMessage(message, sc);
		}
	}

	/**
	 * Removes a TransferListener that was previously added.
	 */
	public void removeListener(final TransferListener listener) {
		transferListeners.remove(listener);
	}

	public void removeSessionListener(final String sessionId, final TransferListener listener)
			throws SessionNotFoundException {
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.removeListener(listener);
	}

	/**
	 * Enables or disables authorization of each session initiation request.
	 * Authorization is disabled by default.
	 */
	public void setAuthorizationEnabled(boolean enabled) {
		authorizationEnabled = enabled;
	}

	/**
	 * Uses the specified authorizer to authorize all session initiation requests
	 * by clients. This also enables authorization.
	 */
	public void setAuthorizer(SessionAuthorizer authorizer) {
		// Installing an authorizer always enables authorization, even when the authorizer is null.
		authorizationEnabled = true;
		globalAuthorizer = authorizer;
	}

	/**
	 * @param debugEnabled
	 *            - Sets the debug flag passed to new sessions when they are
	 *            started. The default is false.
	 */
	public void setFaspDebug(boolean debugEnabled) {
		faspDebugEnabled = debugEnabled;
	}

	/**
	 * Enables or disables listening for new sessions to connect from an external
	 * source.<BR>
	 * <BR>
	 * If {@code on} is true then a port file is written containing the
	 * management port, otherwise the port file is deleted.
	 *
	 * @param on
	 *            true to enable and false to disable external listening.
	 * @throws InitializationException
	 *             if unable to write the port file.
	 */
	public void listenForServerSessions(boolean on)
	throws InitializationException {
		if (on) {
			// The flag is updated only after the file step. A failed write throws and leaves it
			// unchanged, while a failed delete is only logged.
			writePortFile(activeMgmtPort);
		}
		// if turning off, delete the port file
		else if (!new File(Environment.getPortFilePath()).delete())
			LOGGER.warn("Failed to delete prot file");
		isManagementPortPublic = on;
	}

	/**
	 * Generates the port file.
	 *
	 * @throws InitializationException
	 *             if there is an error writing the port file.
	 */
	private void writePortFile(int mgmtPort)
			throws InitializationException {
		// write the port info to the port file
		FileWriter fw = null;
		BufferedWriter bw = null;

		// Validate file and directory exist or is created
		File portFile = new File(Environment.getPortFilePath());
		// If the parent directory cannot be created, nothing is written and this throws.
		if (!portFile.getParentFile().exists()) {
			if (!portFile.getParentFile().mkdirs()) {
				LOGGER.warn("Error creating port file path.");
				throw new InitializationException("Error creating port file path " + portFile.getParent());
			}
		}
		try {
			fw = new FileWriter(portFile);
			bw = new BufferedWriter(fw);
			bw.write("" + mgmtPort);
			bw.flush();
		} catch (IOException e) {
			throw new InitializationException(
					"Error writing port file to " + Environment.getPortFilePath(), e);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				LOGGER.warn("Error closing portfile buffered writer", e);
			}
		}
		// remove the port file on exit
		new File(Environment.getPortFilePath()).deleteOnExit();

	}

	/**
	 * Dynamically changes the transfer rate of a running session. If the
	 * session does not exist, SessionNotFoundException is thrown.
	 *
	 * @param sessionId
	 *            the ID of the session to adjust
	 * @param targetRate
	 *            the target rate in kbps to attempt to transfer at
	 * @param minRate
	 *            the minimum rate in kbps to transfer at
	 * @param rateMode
	 *            the rate mode
	 * @throws ControlException
	 *             It's impossible to continue the operation for now. The
	 *             ControlException is is only thrown in unexpected cases.
	 */
	public void setRate(String sessionId, int targetRate, int minRate, final Policy rateMode)
			throws SessionNotFoundException, ControlException {
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null)
			throw new SessionNotFoundException("id not found");
		s.setRate(targetRate, minRate, rateMode);
	}

	/**
	 * Starts the Aspera fasp Manager.
	 *
	 * @return the fasp Manager management port used for communication with ascp.
	 */
	private int start() throws InitializationException {
		/**
		 * If the FaspManager is running and a user wants to restart, exit and inform
		 * the user
		 */
		if (isRunning()) {
			LOGGER.warn("fasp Manager is running already");
			return activeMgmtPort;
		}

		if ((Environment.getFasp2AscpPath() == null)
				|| (Environment.getFasp2AscpPath().length() == 0)) {
			throw new InitializationException("ascp not found");
		}

		LOGGER.debug("fasp Manager version " + getReleaseVersion() + " start");
		Environment.logSettings();

		int requestedPort = Environment.getManagementPort();

		try {
			LOGGER.debug("Starting management server socket");
			selectThread = new SelectThread();
			// A requested port of 0 or less lets the select thread choose one. Either way, the
			// port actually bound is returned.
			if (requestedPort <= 0) {
				activeMgmtPort = selectThread.startServer(new FmManagementSelectHandler());
			} else {
				activeMgmtPort = selectThread.startServer(requestedPort, new FmManagementSelectHandler());
			}
		} catch (IOException e) {
			throw new InitializationException(
					"Error initializing management server socket on port " + requestedPort, e);
		}

		// The path cleaner is started before the select thread because finished sessions handled
		// on that thread hand their paths to it.
		pathCleaner = new PathCleaner();
		pathCleaner.start();

		selectThread.start();

		return activeMgmtPort;
	}

	/**
	 * Starts the transfer.
	 * 
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @return the session ID associated with this session
	 * @throws LaunchException
	 *             if unable to launch session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation.
	 */
	public String startTransfer(TransferOrder order) throws ValidationException, LaunchException {
		return startTransfer(order, null);
	}

	/**
	 * Starts the transfer.
	 *
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @param listener
	 *            the listener to use for this transfer only
	 * @return the session ID associated with this session
	 * @throws LaunchException
	 *             if unable to launch session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation.
	 */
	public String startTransfer(TransferOrder order, TransferListener listener)
			throws ValidationException, LaunchException {
		return startTransfer(order, 1, listener).get(0);
	}

	/**
	 * Starts the transfer using the given transfer id and retry number, which
	 * allows session recovery.
	 *
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @param xferId
	 *            the transfer id to use for the session
	 * @param xferRetry
	 *            the transfer retry number
	 * @return the session ID associated with this session
	 * @throws LaunchException
	 *             if unable to launch session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation.
	 */
	public String startTransfer(TransferOrder order, UUID xferId, int xferRetry)
			throws ValidationException, LaunchException {
		return startTransfer(order, xferId, xferRetry, null);
	}

	/**
	 * Starts the transfer using the given transfer id and retry number, which
	 * allows session recovery.
	 *
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @param xferId
	 *            the transfer id to use for the session
	 * @param xferRetry
	 *            the transfer retry number
	 * @param listener
	 *            the listener to use for this transfer only
	 * @return the session ID associated with this session
	 * @throws LaunchException
	 *             if unable to launch session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation.
	 */
	public String startTransfer(TransferOrder order, UUID xferId, int xferRetry, TransferListener listener)
			throws ValidationException, LaunchException {

		return startTransfer(order, xferId, xferRetry, 1, listener).get(0);
	}

	/**
	 * Starts the transfer with the given number of processes.
	 *
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @param nbProcesses
	 *            the number of processes to launch for the transfer
	 * @return The session IDs associated with this transfer
	 * @throws LaunchException
	 *             if unable to launch the session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation.
	 */
	public List<String> startTransfer(TransferOrder order, int nbProcesses) throws ValidationException,
	LaunchException {
		return startTransfer(order, nbProcesses, null);
	}

	/**
	 * Starts the transfer with the given number of processes.
	 *
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @param nbProcesses
	 *            the number of processes to launch for the transfer
	 * @param listener
	 *            the listener to use for this transfer only
	 * @return The session IDs associated with this transfer
	 * @throws LaunchException
	 *             if unable to launch the session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation.
	 */
	public List<String> startTransfer(TransferOrder order, int nbProcesses,
			TransferListener listener) throws ValidationException, LaunchException {

		// Each call without an explicit transfer id gets a fresh random one, with retry number 0.
		return startTransfer(order, UUID.randomUUID(), 0, nbProcesses, listener);
	}

	/**
	 * Starts the transfer with the given number of processes, using the given
	 * transfer id and retry number.
	 *
	 * @param order
	 *            the Transfer Order object containing information about the
	 *            transfer
	 * @param xferId
	 *            the transfer id to use for the session
	 * @param xferRetry
	 *            the transfer retry number
	 * @param nbProcesses
	 *            the number of processes to launch for the transfer
	 * @param listener
	 *            the listener to use for this transfer only
	 * @return The session IDs associated with this transfer
	 * @throws LaunchException
	 *             if unable to launch the session to Aspera
	 * @throws ValidationException
	 *             if {@code order} is null or fails validation, or if several
	 *             processes are requested for a persistent session.
	 */
	public List<String> startTransfer(TransferOrder order, UUID xferId, int xferRetry,
			int nbProcesses, TransferListener listener) throws ValidationException, LaunchException {

		// Null and validation are checked before any session is created, so a rejected order
		// starts nothing.
		if (order == null)
			throw new ValidationException("Cannot start a transfer with a NULL transfer order");
		order.validate();

		// Multi process transfer is not supported with persistent session
		if (nbProcesses > 1 && order.getXferParams().persist) {
			throw new ValidationException(
					"Cannot do multi process transfer with persistent session");
		}

		// With nbProcesses of 0 or less, no session is started and the list is empty.
		List<String> jobIds = new ArrayList<String>();
		// Start one session per required process
		for (int i = 1; i <= nbProcesses; i++) {
			// Process indexes are 1-based, and all processes share the same xferId and retry
			// number. nbProcesses 3 yields indexes 1, 2 and 3 and three session IDs, in that
			// order.
			jobIds.add(doStartSession(order, xferId, xferRetry, i, nbProcesses, listener));
		}

		return jobIds;
	}

	/** Actually starts the session (unique id or a process) */
	private String doStartSession(TransferOrder order, UUID xferId, int xferRetry,
			int processIndex, int nbProcesses, TransferListener listener)
			throws ValidationException, LaunchException {

		FileTransferSession session = sessionFactory.createSession(order);
		session.setXferId(xferId);
		session.setXferRetry(xferRetry);
		session.setProcessIndex(processIndex);
		session.setNbProcesses(nbProcesses);
		// The relay listener is added first, so global listeners are wired before the optional
		// per-transfer listener.
		session.addListener(fmSessionListener);

		if (listener != null)
			session.addListener(listener);

		// add this session to the hash of current sessions
		sessionHash.put(session.getId(), session);

		// add this session to the hash of current sessions
		// by cookie that is defined in the transfer order
		String cookie = order.getXferParams().cookie;
		if (cookie != null && cookie.length() > 0) {
			cookieToSessionHash.put(cookie, session);
		}

		try {
			session.start(activeMgmtPort, faspDebugEnabled);
		} catch (LaunchException e) {
			removeFinishedSession(session);
			throw e;
		}

		return session.getId();
	}

	// Sets the factory used to create new sessions
	void setSessionFactory(SessionFactory creator) {
		sessionFactory = creator;
	}

	/**
	 * Stops all transfers and closes down operation of this instance of the fasp
	 * Manager. This should only be used when special shutdown procedures are needed
	 * in your app. Generally, a simple VM shutdown does the trick.
	 */
	public static synchronized void destroy() {
		LOGGER.debug("Destroying fasp Manager singleton.");
		if (fm != null) {
			fm.stop();
			// Clearing the reference lets the next getSingleton build and start a new instance.
			fm = null;
		}
	}

	/**
	 * Stops the fasp Manager.
	 */
	private void stop() {
		if (isRunning()) {
			// The select thread is told to terminate before the maps are emptied, because its
			// handler adds and removes entries in them.
			LOGGER.debug("Stopping the fasp Manager.");
			// stop the select thread
			selectThread.terminate();
			if (pathCleaner != null) {
				pathCleaner.terminate();
			}

			// tell the file transfer sessions to cancel
			Iterator<String> it = sessionHash.keySet().iterator();
			while (it.hasNext()) {
				FileTransferSession session = sessionHash.get(it.next());
				// Only tell un-finished, locally initiated sessions to cancel
				if (!session.isFinished() && !session.remotelyInitiated) {
					try {
						session.cancel();
					} catch (ControlException e) {
						LOGGER.warn(e.getLocalizedMessage(), e);
					}
				}
			}
			sessionHash.clear();
			// Only sessions bound to a management channel are cleaned up here.
			for (Iterator<FileTransferSession> i = socketChannelToSessionHash.values()
					.iterator(); i.hasNext();) {
				FileTransferSession sess = i.next();
				sess.cleanUp();
			}
			socketChannelToSessionHash.clear();
			cookieToSessionHash.clear();
			channelToBufferHash.clear();
		} else {
			LOGGER.warn("fasp Manager already stopped.");
		}
	}

	/**
	 * Stops an already started session. If the session does not exist,
	 * SessionNotFoundException is thrown. This sends a [stop Signal] to ascp
	 * immediately, the session is cleaned up later.
	 *
	 * @param sessionId
	 *            the ID of the session to stop.
	 * @throws SessionNotFoundException
	 * @throws ControlException
	 * @throws InvalidOperationException
	 */
	public void stopTransfer(final String sessionId) throws SessionNotFoundException, ControlException,
	InvalidOperationException {
		FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id [" + sessionId + "] not found");
		}
		session.stop();
	}

	/**
	 * Makes the specified persistent session stop once it is idle.
	 *
	 * @param sessionId
	 *            the ID of the session
	 * @throws ControlException
	 *             It's impossible to continue the operation for now. The
	 *             ControlException is is only thrown in unexpected cases.
	 * @throws InvalidOperationException
	 */
	public void lockPersistentSession(final String sessionId)
			throws SessionNotFoundException, ControlException, InvalidOperationException {
		FileTransferSession s = sessionHash.get(sessionId);
		if (s == null) {
			throw new SessionNotFoundException("id not found");
		}
		s.stopWhenIdle();
	}
}
