package com.valrinex.faspmanager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrinex.faspmanager.util.ErrorStreamHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.swing.event.EventListenerList;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One transfer session: launches ascp for its order, and follows what ascp reports over the
 * management socket. A session that a remote client started has no order and no process; its
 * messages alone fill it.
 */
abstract class Session {
	private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

	/** How long an exited ascp is given for its last messages to be read, in milliseconds. */
	private static final long EXIT_GRACE_MS = 2000;

	private final String id = UUID.randomUUID().toString();
	private UUID xferId;
	private int xferRetry;
	private int processIndex = 1;
	private int nbProcesses = 1;
	private volatile boolean finished = false;
	private volatile boolean cancelRequested = false;
	private ExecuteWatchdog watchdog;
	private final ErrorStreamHandler errorStreamHandler = new ErrorStreamHandler();
	private Path[] cleanablePaths = new Path[0];

	protected final TransferOrder order;
	protected final EventListenerList listenerList = new EventListenerList();
	protected volatile SocketChannel sc;
	protected Version faspVersion = Version.DEFAULT;
	protected boolean persistentSessionLocked = false;
	protected boolean remotelyInitiated;
	protected boolean otherInitiated;
	protected boolean upload;

	protected SessionState state = SessionState.IDLE;
	protected int errCode;
	protected String errDescription;
	protected String cookie = "";
	protected String host;
	protected String user;
	protected String sessionId;
	protected Date startTime;
	protected Policy policy;
	protected Encryption encryption;
	protected int targetRateKbps;
	protected int minimumRateKbps;
	protected int bandwidthCapKbps;
	protected int bwmRateKbps;
	protected int rttMs;
	protected int udpPort;
	protected int pmtu;
	protected String token;
	protected long totalElapsedUsec;
	protected long totalTransferredBytes;
	protected long totalWrittenBytes;
	protected long totalLostBytes;
	protected String manifestFilePath;
	protected int transfersAttempted;
	protected int transfersFailed;
	protected int transfersPassed;
	protected int transfersSkipped;
	protected int sourcePathsScanAttempted;
	protected int sourcePathsScanExcluded;
	protected int sourcePathsScanFailed;
	protected int sourcePathsScanIrregular;
	protected String fileChecksumType;
	protected String clientClusterId;
	protected String clientNodeId;
	protected String serverClusterId;
	protected String serverNodeId;
	protected String retryTimeout;
	protected JsonObject tags;

	/**
	 * @param order the transfer order, or null for a session that a remote client started.
	 */
	Session(TransferOrder order) {
		this.order = order;
		this.remotelyInitiated = order == null;
		if (order != null) {
			XferParams params = order.getXferParams();
			upload = order.isUpload();
			host = order.getServer().getHost();
			user = order.getServer().getUser();
			faspVersion = params.faspVersion;
			policy = params.policy;
			encryption = params.encryption;
			targetRateKbps = params.targetRateKbps;
			minimumRateKbps = params.minimumRateKbps;
			tags = params.tags;
			if (params.cookie != null) {
				cookie = params.cookie;
			}
		}
	}

	String getId() {
		return id;
	}

	UUID getXferId() {
		return xferId;
	}

	void setXferId(UUID xferId) {
		this.xferId = xferId;
	}

	int getXferRetry() {
		return xferRetry;
	}

	void setXferRetry(int xferRetry) {
		this.xferRetry = xferRetry;
	}

	void setProcessIndex(int processIndex) {
		this.processIndex = processIndex;
	}

	void setNbProcesses(int nbProcesses) {
		this.nbProcesses = nbProcesses;
	}

	SocketChannel getChannel() {
		return sc;
	}

	void setChannel(SocketChannel sc) {
		this.sc = sc;
	}

	boolean isFinished() {
		return finished;
	}

	abstract void addListener(TransferListener listener);

	protected abstract SessionStats getStats();

	protected abstract void invokeListeners(TransferEvent event);

	/**
	 * Launches ascp for the order, without waiting for it. ascp reports to the management port,
	 * with this session's id as its user string.
	 */
	void start(int mgmtPort, boolean faspDebug) throws LaunchException {
		List<AscpParameter> params = new ArrayList<>();
		params.add(new AscpParameter(AscpOption.ManagementPort, mgmtPort));
		params.add(new AscpParameter(AscpOption.UserString, id));
		if (nbProcesses > 1) {
			params.add(new AscpParameter(AscpOption.ParallelTransfer, processIndex + ":" + nbProcesses));
		}
		if (faspDebug) {
			params.add(new AscpParameter(AscpOption.Debug1));
		}
		// The order's parameters come last: they end with the destination. A file list that cannot
		// be written stops the launch.
		try {
			params.addAll(order.buildCommandLineParams(xferId, xferRetry));
		} catch (UncheckedIOException e) {
			throw new LaunchException("Error writing the file list: " + e.getCause().getLocalizedMessage(), e);
		}
		// The list files just written are this process's own: a later start of the order writes
		// new ones.
		List<Path> paths = new ArrayList<>(Arrays.asList(order.getSource().getCleanablePaths()));
		paths.addAll(Arrays.asList(order.getDestination().getCleanablePaths()));
		cleanablePaths = paths.toArray(new Path[0]);

		CommandLine commandLine = new CommandLine(Environment.getFasp2AscpPath());
		for (AscpParameter param : params) {
			for (String word : param.getCommandLineWords()) {
				commandLine.addArgument(word, false);
			}
		}
		LOGGER.debug("{} - launching {}", id, commandLine);

		// The executor launches ascp on its own thread: the watchdog learns when it has started,
		// and a launch that fails is reported before that.
		final CountDownLatch launched = new CountDownLatch(1);
		final ExecuteException[] launchFailure = new ExecuteException[1];
		DefaultExecutor executor = new DefaultExecutor();
		watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT) {
			@Override
			public synchronized void start(Process process) {
				super.start(process);
				launched.countDown();
			}
		};
		executor.setWatchdog(watchdog);
		executor.setStreamHandler(errorStreamHandler);
		state = SessionState.STARTING;
		try {
			executor.execute(commandLine, buildEnv(), new ExecuteResultHandler() {
				@Override
				public void onProcessComplete(int exitValue) {
					processExited();
				}

				@Override
				public void onProcessFailed(ExecuteException e) {
					if (launched.getCount() > 0) {
						launchFailure[0] = e;
						launched.countDown();
					} else {
						processExited();
					}
				}
			});
			launched.await();
		} catch (IOException e) {
			throw new LaunchException("Error launching ascp: " + e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new LaunchException("Interrupted while launching ascp", e);
		}
		if (launchFailure[0] != null) {
			state = SessionState.FAILED;
			finished = true;
			throw new LaunchException("Error launching ascp: " + launchFailure[0].getCause(), launchFailure[0]);
		}
	}

	/**
	 * When ascp has ended and no DONE or ERROR message has ended the session, not even the one
	 * that the manager makes when the management connection is lost, the session fails with
	 * ascp's error output.
	 */
	private synchronized void processExited() {
		long deadline = System.currentTimeMillis() + EXIT_GRACE_MS;
		try {
			while (!finished && System.currentTimeMillis() < deadline) {
				wait(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!finished) {
			String output = errorStreamHandler.getErrorOutput().trim();
			handleInternalError(output.isEmpty() ? "ascp exited before it reported" : output);
		}
	}

	/**
	 * The environment of ascp: this process's, with the password and the cookie.
	 */
	Map<String, String> buildEnv() {
		Map<String, String> env;
		try {
			env = EnvironmentUtils.getProcEnvironment();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the environment", e);
		}
		String password = order.getServer().getPassword();
		if (password != null) {
			env.put("ASPERA_SCP_PASS", password);
		}
		if (!cookie.isEmpty()) {
			env.put("ASPERA_SCP_COOKIE", cookie);
		}
		return env;
	}

	/**
	 * Writes the message on the management channel.
	 */
	void sendMgmtMessage(FaspMessage message, Version version) throws IOException {
		SocketChannel channel = sc;
		if (channel == null) {
			throw new IOException("ascp has not connected yet");
		}
		ByteBuffer buffer = ByteBuffer.wrap(message.toWireString(version).getBytes(StandardCharsets.UTF_8));
		// Stream workers write on the same channel: the whole message goes out under its lock.
		synchronized (channel) {
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		}
	}

	private void sendControl(FaspMessage.Type type) throws ControlException {
		FaspMessage message = new FaspMessage();
		message.setType(type);
		sendControl(message);
	}

	private void sendControl(FaspMessage message) throws ControlException {
		try {
			sendMgmtMessage(message, faspVersion);
		} catch (IOException e) {
			throw new ControlException("Error sending " + message.getType() + ": " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * ascp abandons the transfer and the session ends CANCELLED. Before ascp has connected, its
	 * process is ended.
	 */
	void cancel() throws ControlException {
		cancelRequested = true;
		if (sc == null && watchdog != null) {
			watchdog.destroyProcess();
		} else {
			sendControl(FaspMessage.Type.CANCEL);
		}
	}

	/**
	 * Ends the ascp process.
	 */
	void terminate() throws ControlException {
		if (watchdog == null) {
			throw new ControlException("No ascp process to terminate");
		}
		watchdog.destroyProcess();
	}

	/**
	 * ascp ends after the file in progress.
	 */
	void stop() throws ControlException, InvalidOperationException {
		sendControl(FaspMessage.Type.STOP);
	}

	/**
	 * A persistent session ends once every queued source is sent; no source can be added after.
	 */
	void stopWhenIdle() throws ControlException, InvalidOperationException {
		if (order == null || !order.getXferParams().persist) {
			throw new InvalidOperationException("Only a persistent session can be locked");
		}
		persistentSessionLocked = true;
		sendControl(FaspMessage.Type.DONE);
	}

	/**
	 * ascp answers with a NOTIFICATION carrying the new rates.
	 */
	void setRate(int targetRate, int minRate, Policy newPolicy) throws ControlException {
		FaspMessage message = new FaspMessage();
		message.setType(FaspMessage.Type.RATE);
		message.setRate(Integer.toString(targetRate));
		message.setMinRate(Integer.toString(minRate));
		message.setPolicy(newPolicy.getMgmtValue());
		// Set before sending: ascp's answer may be handled before this call returns.
		Policy oldPolicy = policy;
		policy = newPolicy;
		try {
			sendControl(message);
		} catch (ControlException e) {
			policy = oldPolicy;
			throw e;
		}
	}

	/**
	 * Closes the management channel.
	 */
	void cleanUp() {
		try {
			if (sc != null) {
				sc.close();
			}
		} catch (IOException e) {
			LOGGER.warn(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @return the temporary list files written for this session's start.
	 */
	Path[] getCleanablePaths() {
		return cleanablePaths;
	}

	/**
	 * Fails the session with the given description; listeners hear SESSION_ERROR.
	 */
	synchronized void handleInternalError(String description) {
		if (finished) {
			return;
		}
		errDescription = description;
		state = cancelRequested ? SessionState.CANCELLED : SessionState.FAILED;
		finished = true;
		invokeListeners(TransferEvent.SESSION_ERROR);
		// No message from ascp ends this session, so the manager is told here.
		FaspManager manager = FaspManager.fm;
		if (manager != null) {
			manager.removeFinishedSession(this);
		}
	}

	/**
	 * State and stats follow the message, then the version's own processing.
	 */
	void processMgmtMessage(FaspMessage message) throws IOException {
		faspVersion = message.getVersion();
		if ("Transfer".equals(message.getOperation())) {
			otherInitiated = true;
		}
		switch (message.getType()) {
		case INIT:
		case QUERY:
			state = SessionState.CONNECTING;
			break;
		case SESSION:
			state = SessionState.TRANSFERRING;
			break;
		case ERROR:
			state = cancelRequested ? SessionState.CANCELLED : SessionState.FAILED;
			errCode = NumberUtils.getInt(message.getCode());
			errDescription = message.getDescription();
			break;
		case DONE:
			state = cancelRequested ? SessionState.CANCELLED : SessionState.FINISHED;
			break;
		default:
			break;
		}
		host = text(message.getHost(), host);
		user = text(message.getUser(), user);
		cookie = text(message.getCookie(), cookie);
		sessionId = text(message.getSessionId(), sessionId);
		if (message.getXferId() != null) {
			xferId = message.getXferId();
		}
		xferRetry = number(message.getXferRetry(), xferRetry);
		if (message.getDirection().length() > 0) {
			upload = "Send".equals(message.getDirection());
		}
		targetRateKbps = number(message.getRate(), targetRateKbps);
		minimumRateKbps = number(message.getMinRate(), minimumRateKbps);
		// Several values share a management value: the requested one stays while it matches.
		if (message.getPolicy().length() > 0
				&& (policy == null || !policy.getMgmtValue().equals(message.getPolicy()))) {
			policy = Policy.fromMgmtValue(message.getPolicy());
		}
		if (message.getEncryption().length() > 0
				&& (encryption == null || !encryption.mgmtValue.equals(message.getEncryption()))) {
			encryption = Encryption.fromMgmtValue(message.getEncryption());
		}
		if (message.getStartTime().length() > 0) {
			startTime = new Date(NumberUtils.getLong(message.getStartTime()));
		}
		bwmRateKbps = number(message.getBwMeasurement(), bwmRateKbps);
		udpPort = number(message.getUdpPort(), udpPort);
		token = text(message.getToken(), token);
		bandwidthCapKbps = number(message.getBandwidthCap(), bandwidthCapKbps);
		rttMs = number(message.getDelay(), rttMs);
		totalElapsedUsec = number(message.getElapsedUsec(), totalElapsedUsec);
		totalTransferredBytes = number(message.getTransferBytes(), totalTransferredBytes);
		totalWrittenBytes = number(message.getWrittenBytes(), totalWrittenBytes);
		totalLostBytes = number(message.getLostBytes(), totalLostBytes);
		manifestFilePath = text(message.getManifestFile(), manifestFilePath);
		fileChecksumType = text(message.getFileChecksumType(), fileChecksumType);
		if (message.getVersion() == Version.FASP1) {
			processFasp1MgmtMessage(message);
		} else {
			processFasp2MgmtMessage(message);
		}
		if (message.getType() == FaspMessage.Type.ERROR || message.getType() == FaspMessage.Type.DONE) {
			finished = true;
		}
	}

	protected void processFasp1MgmtMessage(FaspMessage message) {
	}

	/**
	 * The fields that only FASP 2 reports.
	 */
	protected void processFasp2MgmtMessage(FaspMessage message) {
		if (message.getTags().length() > 0) {
			tags = JsonParser.parseString(message.getTags()).getAsJsonObject();
		}
		pmtu = number(message.getPmtu(), pmtu);
		retryTimeout = text(message.getRetryTimeout(), retryTimeout);
		serverNodeId = text(message.getServerNodeId(), serverNodeId);
		serverClusterId = text(message.getServerClusterId(), serverClusterId);
		clientNodeId = text(message.getClientNodeId(), clientNodeId);
		clientClusterId = text(message.getClientClusterId(), clientClusterId);
		transfersAttempted = number(message.getTransfersAttempted(), transfersAttempted);
		transfersFailed = number(message.getTransfersFailed(), transfersFailed);
		transfersPassed = number(message.getTransfersPassed(), transfersPassed);
		transfersSkipped = number(message.getTransfersSkipped(), transfersSkipped);
		sourcePathsScanAttempted = number(message.getSourcePathsScanAttempted(), sourcePathsScanAttempted);
		sourcePathsScanExcluded = number(message.getSourcePathsScanExcluded(), sourcePathsScanExcluded);
		sourcePathsScanFailed = number(message.getSourcePathsScanFailed(), sourcePathsScanFailed);
		sourcePathsScanIrregular = number(message.getSourcePathsScanIrregular(), sourcePathsScanIrregular);
	}

	/** The text, or the current value when the text is empty. */
	private static String text(String text, String current) {
		return text.isEmpty() ? current : text;
	}

	/** The number in the text, or the current value when the text is empty. */
	private static int number(String text, int current) {
		return text.isEmpty() ? current : NumberUtils.getInt(text);
	}

	/** The number in the text, or the current value when the text is empty. */
	private static long number(String text, long current) {
		return text.isEmpty() ? current : NumberUtils.getLong(text);
	}
}
