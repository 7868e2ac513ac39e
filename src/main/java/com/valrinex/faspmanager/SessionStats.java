/*
 * Snapshot of a transfer session's identity, paths, rates, byte and file counters, error details
 * and node and cluster identifiers. Both the fields and the constructor are package-private, so
 * only code in this package creates and fills instances, while outside callers see read-only
 * getters. No field has an initializer, so until it is assigned a number reads 0, a boolean false
 * and a reference null. Each getter returns its field as stored, with no conversion or copy.
 */
package com.valrinex.faspmanager;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.UUID;

public class SessionStats {
	String id;
	String sessionId;
	/**
	 * Transfer identifier kept as a UUID, separate from the string id and sessionId fields.
	 */
	UUID xferId;
	int xferRetry;
	SessionState state;
	/**
	 * getSourcePaths hands out this array itself, so a caller writing to its elements changes this
	 * snapshot.
	 */
	String[] sourcePaths;
	String destPath;
	int udpPort;
	int targetRateKbps;
	int minRateKbps;
	Encryption encryption;
	Policy policy;
	/**
	 * Byte and file totals are long, while the transfer and scan counters further down are int.
	 */
	long totalWrittenBytes;
	long filesComplete;
	long filesSkipped;
	long filesFailed;
	int errorCode;
	String errorDescription;
	int bandwidthCapKbps;
	String cookie;
	String host;
	/**
	 * Mutable Date that getStartTime returns by reference.
	 */
	Date startTime;
	long totalLostBytes;
	long totalTransferredBytes;
	String token;
	String user;
	int measuredLinkRateKbps;
	long preCalcTotalBytes;
	int preCalcTotalFiles;
	String direction;
	boolean remote;
	boolean otherInitiated;
	int delayMs;
	/**
	 * Held in the unit its name gives; getElapsedUSec returns it unconverted.
	 */
	long elapsedUSec;
	String manifestFilePath;
	int transfersAttempted;
	int transfersFailed;
	int transfersPassed;
	int transfersSkipped;
	int sourcePathsScanAttempted;
	int sourcePathsScanFailed;
	int sourcePathsScanIrregular;
	int sourcePathsScanExcluded;
	String fileChecksumType;
	String serverNodeId;
	String serverClusterId;
	String clientNodeId;
	String clientClusterId;
	/**
	 * Kept as text; nothing here parses it into a number.
	 */
	String retryTimeout;
	/**
	 * Gson object returned by reference, so changes made through getTags show up in this instance.
	 */
	JsonObject tags;
	int pmtu;
	
	/**
	 * No-argument constructor leaves every field at its Java default; same-package code assigns
	 * the fields directly afterwards.
	 */
	SessionStats() {
	}

	public UUID getXferId() {
		return xferId;
	}

	public int getXferRetry() {
		return xferRetry;
	}
	
	public int getBandwidthCapKbps() {
		return bandwidthCapKbps;
	}

	public String getCookie() {
		return cookie;
	}

	public int getDelayMs() {
		return delayMs;
	}

	public String getDestPath() {
		return destPath;
	}

	public String getDirection() {
		return direction;
	}

	public long getElapsedUSec() {
		return elapsedUSec;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public long getFilesComplete() {
		return filesComplete;
	}

	public long getFilesSkipped() {
		return filesSkipped;
	}

	public long getFilesFailed() {
		return filesFailed;
	}

	public String getHost() {
		return host;
	}

	public String getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getManifestFilePath() {
		return manifestFilePath;
	}

	public int getMeasuredLinkRateKbps() {
		return measuredLinkRateKbps;
	}

	public int getMinRateKbps() {
		return minRateKbps;
	}

	public Policy getPolicy() {
		return policy;
	}

	public long getPreCalcTotalBytes() {
		return preCalcTotalBytes;
	}

	public int getPreCalcTotalFiles() {
		return preCalcTotalFiles;
	}

	public String[] getSourcePaths() {
		return sourcePaths;
	}

	public Date getStartTime() {
		return startTime;
	}

	public SessionState getState() {
		return state;
	}

	public int getTargetRateKbps() {
		return targetRateKbps;
	}

	public String getToken() {
		return token;
	}

	public long getTotalLostBytes() {
		return totalLostBytes;
	}

	public long getTotalTransferredBytes() {
		return totalTransferredBytes;
	}

	public long getTotalWrittenBytes() {
		return totalWrittenBytes;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public String getUser() {
		return user;
	}

	public boolean isOtherInitiated() {
		return otherInitiated;
	}

	public boolean isRemote() {
		return remote;
	}

	public int getTransfersAttempted() {
		return transfersAttempted;
	}

	public int getTransfersFailed() {
		return transfersFailed;
	}

	public int getTransfersPassed() {
		return transfersPassed;
	}

	public int getTransfersSkipped() {
		return transfersSkipped;
	}

	public int getSourcePathsScanAttempted() {
		return sourcePathsScanAttempted;
	}

	public int getSourcePathsScanFailed() {
		return sourcePathsScanFailed;
	}

	public int getSourcePathsScanIrregular() {
		return sourcePathsScanIrregular;
	}

	public int getSourcePathsScanExcluded() {
		return sourcePathsScanExcluded;
	}

	public String getServerNodeId() {
		return serverNodeId;
	}

	public String getServerClusterId() {
		return serverClusterId;
	}

	public String getClientNodeId() {
		return clientNodeId;
	}

	public String getClientClusterId() {
		return clientClusterId;
	}

	public String getRetryTimeout() {
		return retryTimeout;
	}

	public String getFileChecksumType() {
			return fileChecksumType;
	}

	public JsonObject getTags() {
			return tags;
	}
	
	public int getPmtu() {
		return pmtu;
	}
}
