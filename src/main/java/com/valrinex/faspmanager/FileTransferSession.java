/*
 * Tracks one file-transfer session from its management messages. processMgmtMessage maps each
 * message type to a TransferEvent, answers authorization queries, lets the base class process the
 * message, then passes listeners a stats snapshot and the current file record. Per-file records
 * live in fileInfoList: they are found by name, created on the first file-level message for a
 * name, and removed once FILE_STOP has been delivered, while completed, skipped and failed counts
 * are updated along the way. Callers add sources either to a persistent session, by sending START
 * messages, or to a streaming session, through worker threads kept in streamWorkers under their
 * destination; cancel stops those workers and empties the map.
 */
package com.valrinex.faspmanager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileTransferSession extends Session {

    /**
     * Thread of the most recent InputStream worker; while it is alive, addSource(InputStream, ...)
     * refuses another stream, so input streams go one at a time. StreamReader sources neither
     * check nor set it.
     */
    private Thread currentStreamWorkerThread = null; 
    private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferSession.class);
    private int completedFileCount = 0;
    private int skippedFileCount = 0;
    private FileInfo currentFileInfo = null;
    private String destinationPath = null;
    private int errorFileCount = 0;
    /**
     * Event chosen for the message being processed; processMgmtMessage sets it before base-class
     * processing, the helper may replace it with FILE_START, and listeners get whatever value it
     * holds afterwards.
     */
    private TransferEvent event;
    /**
     * Guarded by its own lock wherever it is searched or added to, because callers and the
     * management thread both reach it.
     */
    private final List<FileInfo> fileInfoList = new ArrayList<>();
    private String[] sourcePaths = null;
    private int sourceFileCount = 0;
    private long sourceSizeBytes = 0L;
    /** Added to by callers, and taken from on the management thread. */
    private final Map<String, StreamWorker> streamWorkers = new ConcurrentHashMap<>();


    protected FileTransferSession() {
        this(null);
    }


    protected FileTransferSession(TransferOrder transferOrder) {
        super(transferOrder);
    }

    /**
     * Registers under the TransferListener.class key, the only key invokeListeners delivers to;
     * the lock keeps additions and removals from interleaving.
     */
    @Override
    public void addListener(TransferListener inListener) {
        synchronized (listenerList) {
            listenerList.add(TransferListener.class, inListener);
        }
    }


    /**
     * Only persistent sessions accept this; the persist check runs before the session-state
     * checks. The source goes out as a START message, and a failed send becomes a ControlException
     * carrying the source path.
     */
    public void addSource(String source, String destination, long startByte, long endByte)
            throws ControlException, StateException, InvalidOperationException {
        if (!this.order.getXferParams().persist) {
            throw new InvalidOperationException("Cannot add source to a non-persistent session");
        }
        validateSessionOngoing();
        FaspMessage message = new FaspMessage();
        message.setType(FaspMessage.Type.START);
        message.setSource(source);
        message.setDestination(destination);
        // A range is sent only if either bound is non-zero: 0 and 1048576 send "0:1048576", while
        // 0 and 0 send no range.
        if (startByte != 0L || endByte != 0L) {
            message.setFileBytes(startByte + ":" + endByte);
        }
        try {
            sendMgmtMessage(message, this.faspVersion);
        } catch (IOException e) {
            throw new ControlException("Error adding source: " + source + " "
                    + e.getLocalizedMessage(), e);
        }
        LOGGER.debug("{} - adding source:{} dest:{}", getId(), source, destination);
    }


    public void addSource(InputStream source, String destination) throws InvalidOperationException, StateException,
            SerializedStreamException {
        
        // Refuses only while the earlier stream thread is still running; once it has ended, a new
        // stream may start.
        if(currentStreamWorkerThread != null && currentStreamWorkerThread.isAlive() ) {
            throw new SerializedStreamException("Cannot add: " + destination + ". Already streaming another file...");
        }
        
        validateStreamOngoing();
        InputStreamWorker w = new InputStreamWorker(source, destination, sc);
        // The worker is registered before its thread starts so that cancel can stop it; a second
        // stream to the same destination replaces the earlier map entry.
        streamWorkers.put(destination, w);
        this.currentStreamWorkerThread = new Thread(w);
        this.currentStreamWorkerThread.start();
    }


    /**
     * Unlike the InputStream variant, several StreamReader workers may run at once, and their
     * threads are not kept.
     */
    public void addSource(StreamReader source, String destination) throws InvalidOperationException, StateException {
        validateStreamOngoing();
        StreamReaderWorker w = new StreamReaderWorker(source, destination, sc);
        this.streamWorkers.put(destination, w);
        new Thread(w).start();
    }


    /**
     * Cancels the session first, then stops every registered worker and empties the map; the
     * concurrent map lets this loop run while other threads add entries.
     */
    public void cancel() throws ControlException {
        super.cancel();
        for (StreamWorker c : this.streamWorkers.values()) {
            c.stop();
        }
        this.streamWorkers.clear();
    }


    /**
     * Adds the content-protection password to the environment only when one is set; otherwise the
     * base environment is returned unchanged.
     */
    Map<String, String> buildEnv() {
        Map<String, String> env = super.buildEnv();
        XferParams xferParams = this.order.getXferParams();
        if (xferParams.contentProtectionPass != null) {
            env.put("ASPERA_SCP_FILEPASS", xferParams.contentProtectionPass);
        }
        return env;
    }


    /**
     * Linear search by name under the list lock; returns the first match or null, so the cost
     * grows with the number of files whose FILE_STOP has not yet been delivered.
     */
    private FileInfo findFileInfo(String fileName) {
        synchronized (this.fileInfoList) {
            Iterator<FileInfo> it = this.fileInfoList.iterator();
            while (it.hasNext()) {
                FileInfo f = it.next();
                if (f.name.equals(fileName)) {
                    return f;
                }
            }
            return null;
        }
    }


    public int getCompletedFileCount() {
        return this.completedFileCount;
    }


    public long getSkippedFileCount() {
        return this.skippedFileCount;
    }


    public FileInfo getCurrentFileInfo() {
        return this.currentFileInfo;
    }


    public String getDestination() {
        return this.destinationPath;
    }


    public int getErrorFileCount() {
        return this.errorFileCount;
    }


    public String[] getSource() {
        return this.sourcePaths;
    }


    public int getSourceFileCount() {
        return this.sourceFileCount;
    }


    public long getSourceSizeBytes() {
        return this.sourceSizeBytes;
    }


    /**
     * Builds a new snapshot from the session's fields on each call. The pre-calculated totals come
     * from sourceSizeBytes and sourceFileCount, which FASP2 messages or the setters fill in, and
     * the sourcePaths array reference is shared with the session.
     */
    protected SessionStats getStats() {
        SessionStats st = new SessionStats();
        st.bandwidthCapKbps = this.bandwidthCapKbps;
        st.cookie = this.cookie;
        st.delayMs = this.rttMs;
        st.destPath = this.destinationPath;
        st.direction = this.upload ? "Upload" : "Download";
        st.elapsedUSec = this.totalElapsedUsec;
        st.encryption = this.encryption;
        st.errorCode = this.errCode;
        st.errorDescription = this.errDescription;
        st.filesComplete = this.completedFileCount;
        st.filesSkipped = this.skippedFileCount;
        st.filesFailed = this.errorFileCount;
        st.host = this.host;
        st.id = getId();
        st.manifestFilePath = this.manifestFilePath;
        st.measuredLinkRateKbps = this.bwmRateKbps;
        st.minRateKbps = this.minimumRateKbps;
        st.otherInitiated = this.otherInitiated;
        st.policy = this.policy;
        st.preCalcTotalBytes = this.sourceSizeBytes;
        st.preCalcTotalFiles = this.sourceFileCount;
        st.remote = this.remotelyInitiated;
        st.sourcePaths = this.sourcePaths;
        st.startTime = this.startTime;
        st.state = this.state;
        st.targetRateKbps = this.targetRateKbps;
        st.token = this.token;
        st.totalLostBytes = this.totalLostBytes;
        st.totalTransferredBytes = this.totalTransferredBytes;
        st.totalWrittenBytes = this.totalWrittenBytes;
        st.udpPort = this.udpPort;
        st.user = this.user;
        st.transfersAttempted = this.transfersAttempted;
        st.transfersFailed = this.transfersFailed;
        st.transfersPassed = this.transfersPassed;
        st.transfersSkipped = this.transfersSkipped;
        st.sourcePathsScanAttempted = this.sourcePathsScanAttempted;
        st.sourcePathsScanExcluded = this.sourcePathsScanExcluded;
        st.sourcePathsScanFailed = this.sourcePathsScanFailed;
        st.sourcePathsScanIrregular = this.sourcePathsScanIrregular;
        st.sessionId = this.sessionId;
        st.fileChecksumType = this.fileChecksumType;
        st.clientClusterId = this.clientClusterId;
        st.clientNodeId = this.clientNodeId;
        st.serverClusterId = this.serverClusterId;
        st.serverNodeId = this.serverNodeId;
        st.retryTimeout = this.retryTimeout;
        st.xferId = getXferId();
        st.xferRetry = getXferRetry();
        st.tags = this.tags;
        st.pmtu = this.pmtu;
        return st;
    }


    /**
     * Stats and the current file are taken once before the loop, so every listener sees the same
     * snapshot, and a listener that throws is logged without stopping the rest. After FILE_STOP
     * the file's record is dropped, so a later message with the same name starts a fresh record.
     */
    protected void invokeListeners(TransferEvent event) {
        Object[] listeners = this.listenerList.getListenerList();
        SessionStats currentStats = getStats();

        FileInfo cFileInfo = getCurrentFileInfo();
        // The array holds class and listener in alternating slots, walked from the end, so the
        // last-added listener is called first; with two listeners it has four entries and i takes
        // the values 2 and then 0.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TransferListener.class) {
                try {
                    ((TransferListener) listeners[i + 1]).fileSessionEvent(event, currentStats,
                            cFileInfo);
                } catch (Throwable t) {
                    LOGGER.error("Listener [" + listeners[i + 1]
                            + "] throws exception when invoked", t);
                }
            }
        }
        if (event == TransferEvent.FILE_STOP) {
            this.fileInfoList.remove(cFileInfo);
        }
    }


    protected void processFasp1MgmtMessage(FaspMessage message) {
        super.processFasp1MgmtMessage(message);
        processFaspMgmtMessageHelper(message);
    }


    /**
     * Besides the common handling, FASP2 messages carry pre-transfer totals; empty fields keep the
     * earlier values, and non-numeric ones throw NumberFormatException.
     */
    protected void processFasp2MgmtMessage(FaspMessage message) {
        super.processFasp2MgmtMessage(message);
        processFaspMgmtMessageHelper(message);
        if (message.getPreXferSourceBytes().length() > 0) {
            this.sourceSizeBytes = Long.parseLong(message.getPreXferSourceBytes());
        }
        if (message.getPreXferSourceFileCount().length() > 0) {
            this.sourceFileCount = Integer.parseInt(message.getPreXferSourceFileCount());
        }
    }


    /**
     * Updates the session's destination and source paths when present, then, for file-level
     * message types, finds or creates the file record, updates the counters, passes the message to
     * the record and makes it the current file.
     */
    private void processFaspMgmtMessageHelper(FaspMessage message) {
        if (message.getDestination().length() > 0) {
            this.destinationPath = message.getDestination();
        }
        if (message.getSource().length() > 0) {
            // Sources arrive tab-separated: "a\tb" gives the two paths "a" and "b".
            this.sourcePaths = message.getSource().split("\t");
        }
        if ((message.getFile().length() > 0) && (message.getType() == FaspMessage.Type.ARGSTOP)) {
            System.out.println();
        }
        if ((message.getFile().length() > 0)
                && ((message.getType() == FaspMessage.Type.FILEERROR)
                        || (message.getType() == FaspMessage.Type.STATS) || (message.getType() == FaspMessage.Type.STOP)
                        || (message.getType() == FaspMessage.Type.SKIP) || (message.getType() == FaspMessage.Type.ARGSTOP))) {
            FileInfo fileInfo = findFileInfo(message.getFile());
            // An unknown name gets a new record; if the first message for it is STATS, the event
            // becomes FILE_START instead of PROGRESS.
            if (fileInfo == null) {
                fileInfo = new FileInfo();
                synchronized (this.fileInfoList) {
                    this.fileInfoList.add(fileInfo);
                }
                if (message.getType() == FaspMessage.Type.STATS) {
                    this.event = TransferEvent.FILE_START;
                }
            }
            // SKIP counts as both completed and skipped: three STOPs and two SKIPs give five
            // completed and two skipped.
            if (message.getType() == FaspMessage.Type.STOP) {
                this.completedFileCount += 1;
            } else if (message.getType() == FaspMessage.Type.FILEERROR) {
                this.errorFileCount += 1;
            } else if (message.getType() == FaspMessage.Type.SKIP) {
                this.completedFileCount += 1;
                this.skippedFileCount += 1;
            }
            // The record parses the message with the same protocol version the message arrived
            // with.
            if (message.getVersion() == Version.FASP1) {
                fileInfo.processFasp1MgmtMessage(message);
            } else {
                fileInfo.processFasp2MgmtMessage(message);
            }
            // The start byte is updated only when the message carries one, so an earlier value
            // survives messages without it.
            if (message.getStartByte().length() > 0) {
                fileInfo.startByte = Long.parseLong(message.getStartByte());
            }
            this.currentFileInfo = fileInfo;
        }
    }


    /**
     * Unknown types are logged and dropped with no base processing and no listener call.
     * Authorization queries are answered before base processing, and listeners are told of the
     * event whether or not that processing fails.
     */
    void processMgmtMessage(FaspMessage message) throws IOException {
        switch (message.getType()) {
        case INIT:
        case QUERY:
            this.event = TransferEvent.CONNECTING;
            break;
        case SESSION:
            this.event = TransferEvent.SESSION_START;
            break;
        case NOTIFICATION:
            this.event = TransferEvent.RATE_MODIFICATION;
            // A notification carrying a bandwidth measurement is reported as
            // BANDWIDTH_MEASUREMENT, any other as RATE_MODIFICATION.
            if (message.getBwMeasurement().length() != 0) {
                this.event = TransferEvent.BANDWIDTH_MEASUREMENT;
            }
            break;
        case STATS:
            this.event = TransferEvent.PROGRESS;
            break;
        case STOP:
            this.event = TransferEvent.FILE_STOP;
            break;
        case SKIP:
            this.event = TransferEvent.FILE_SKIP;
            break;
        case ARGSTOP:
            this.event = TransferEvent.ARG_STOP;
            break;
        case FILEERROR:
            this.event = TransferEvent.FILE_ERROR;
            break;
        case ERROR:
            this.event = TransferEvent.SESSION_ERROR;
            break;
        case DONE:
            this.event = TransferEvent.SESSION_STOP;
            break;
        default:
            LOGGER.warn("{} - unknown msg type : {}", getId(), message.getType());

            return;
        }

        if (message.getType().equals(FaspMessage.Type.QUERY) && message.getQuery().equals("AUTHORIZATION")) {
            FaspManager fm;
            try {
                // A failed manager lookup becomes an unchecked exception, which escapes before
                // base processing or listeners run.
                fm = FaspManager.getSingleton();
            } catch (InitializationException ex) {
                LOGGER.error(ex.getMessage(), ex);
                throw new RuntimeException(ex);
            }
            // A reply is sent only when authorization is enabled; otherwise the query gets no
            // QUERYRSP from this code.
            if ((fm != null) && fm.isAuthorizationEnabled()) {
                FaspMessage response = new FaspMessage();
                response.setType(FaspMessage.Type.QUERYRSP);
                response.setQuery("AUTHORIZATION");
                response.setSessionId(this.sessionId);
                String authResponse = "Allowed";
                // The reply defaults to "Allowed"; it turns to "Denied" only when an authorizer
                // exists and rejects the current stats.
                if ((fm.getAuthorizer() != null) && (!fm.getAuthorizer().authorizationRequest(getStats()))) {
                    authResponse = "Denied";
                    LOGGER.warn("{} - Fasp Manager authorizer denied the transfer", getId());
                }
                response.setQueryResponse(authResponse);
                try {
                    sendMgmtMessage(response, message.getVersion());
                } catch (IOException e) {
                    String errorMsg = "Failed to send QUERYRSP: " + e.getLocalizedMessage();
                    LOGGER.error(getId() + " - " + errorMsg, e);
                    // A failed reply is reported as an internal error and rethrown, so neither
                    // base processing nor listeners run for this message.
                    handleInternalError(errorMsg);
                    throw e;
                }
            }
        }
        try {
            super.processMgmtMessage(message);
        } catch (IOException e) {
            // Listeners still hear of the event before the I/O error propagates.
            invokeListeners(this.event);
            throw e;
        }
        invokeListeners(this.event);
        // Workers are stored by destination but removed here by file name, so an entry goes away
        // only when those two strings match.
        if (this.event == TransferEvent.FILE_STOP) {
            this.streamWorkers.remove(message.getFile());
        }
    }


    public void removeListener(TransferListener inListener) {
        synchronized (this.listenerList) {
            this.listenerList.remove(TransferListener.class, inListener);
        }
    }


    /**
     * FASP2 messages carrying totals overwrite what is set here.
     */
    protected void setSourceFileCount(int sourceFileCount) {
        this.sourceFileCount = sourceFileCount;
    }


    protected void setSourceSizeBytes(long sourceSizeBytes) {
        this.sourceSizeBytes = sourceSizeBytes;
    }


    /**
     * Only a StreamOrder session accepts stream sources; the common session checks follow.
     */
    private void validateStreamOngoing() throws InvalidOperationException, StateException {
        if (!(this.order instanceof StreamOrder)) {
            throw new InvalidOperationException("Cannot add InputStream source to a non-streaming session");
        }
        validateSessionOngoing();
    }


    /**
     * Checks run in order: an ended session, then one whose management channel is not yet set up,
     * then a locked persistent session, each throwing StateException.
     */
    private void validateSessionOngoing() throws StateException {
        if (isFinished()) {
            LOGGER.warn("{} - session already ended", getId());
            throw new StateException("Session already ended");
        }
        if (this.sc == null) {
            LOGGER.warn("{} - session not setup yet. It is too early to add a source", getId());
            throw new StateException("Too early to add a source.");
        }
        if (this.persistentSessionLocked) {
            throw new StateException("Persistent session locked - cannot add source path. Was lockPersistentSession called ?");
        }
    }

}
