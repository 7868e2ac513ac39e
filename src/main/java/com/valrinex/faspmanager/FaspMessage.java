/*
 * Holds one management message as a type, a version and an ordered map of named text fields, both
 * for what ascp sends and for what is sent back. Incoming text is fed line by line to processLine
 * until it returns true: the first non-empty line sets the version, a "Type" line sets the type
 * and every other line becomes a field. Outgoing messages are filled through setters and written
 * by toWireString in the same layout, under the version passed in. Getters read through get, so
 * callers test for empty text rather than null.
 */
package com.valrinex.faspmanager;

import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One management message, exchanged with ascp over the management socket. On the wire it is a
 * first line "FASPMGR n", then one "Name: value" line a field, then an empty line (UTF-8, "\n").
 * A field is named on the wire as its getter without "get". Absent fields read as "".
 */
class FaspMessage {

	/**
	 * Parsed with valueOf and written with its name, so each constant must match the wire text
	 * exactly; an unknown or empty type makes processLine throw IllegalArgumentException.
	 */
	enum Type {
		INIT, QUERY, QUERYRSP, SESSION, NOTIFICATION, STATS, STOP, SKIP, ARGSTOP, FILEERROR, ERROR, DONE,
		START, CANCEL, RATE
	}

	/**
	 * Insertion order is kept, so fields are written back in the order they were read or set. A
	 * repeated name replaces the value but keeps its first position.
	 */
	private final Map<String, String> fields = new LinkedHashMap<>();
	private Type type;
	private Version version = Version.DEFAULT;
	/**
	 * Never goes back to false, so each incoming message needs a new object; lines fed after the
	 * closing empty line would be added as fields.
	 */
	private boolean headerRead = false;
	private SocketChannel socketChannel;
	private String internalMessage = "";

	/**
	 * Takes one line of the message, with or without its "\n".
	 *
	 * @return true when the empty line has ended the message.
	 */
	boolean processLine(String line) {
		// Strips any trailing CR and LF, so "Type: DONE\r\n" and "Type: DONE" both give "Type:
		// DONE".
		String text = line.replaceAll("[\r\n]+$", "");
		if (!headerRead) {
			// Empty lines between messages are skipped; the first line gives the version.
			if (!text.isEmpty()) {
				version = Version.fromString(text);
				headerRead = true;
			}
			return false;
		}
		// Only an empty line after the header ends the message; empty lines before it were skipped
		// above.
		if (text.isEmpty()) {
			return true;
		}
		// Splits at the first colon only, so "StartTime: 12:30" gives name "StartTime" and value
		// "12:30". A line with no colon becomes a field named by its whole text, with value "".
		// The value is trimmed but the name is not.
		int colon = text.indexOf(':');
		String name = colon < 0 ? text : text.substring(0, colon);
		String value = colon < 0 ? "" : text.substring(colon + 1).trim();
		if ("Type".equals(name)) {
			// The type is kept out of the map, so toWireString does not write it twice.
			type = Type.valueOf(value);
		} else {
			fields.put(name, value);
		}
		return false;
	}

	/**
	 * @return the message in wire form for the given version.
	 */
	String toWireString(Version inVersion) {
		// The header comes from the version passed in, not from the one this message was read
		// with, so the same message can be written for the version its peer speaks.
		StringBuilder b = new StringBuilder(inVersion.mgmtId).append('\n');
		b.append("Type: ").append(type).append('\n');
		for (Map.Entry<String, String> field : fields.entrySet()) {
			b.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
		}
		// The closing empty line is what processLine waits for to end a message.
		return b.append('\n').toString();
	}

	@Override
	public String toString() {
		return toWireString(version);
	}

	/**
	 * Absent fields read as "", never null.
	 */
	private String get(String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	private void set(String name, String value) {
		fields.put(name, value);
	}

	Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	Version getVersion() {
		return version;
	}

	void setVersion(Version version) {
		this.version = version;
	}

	void setSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	void setInternalMessage(String internalMessage) {
		this.internalMessage = internalMessage == null ? "" : internalMessage;
	}

	UUID getXferId() {
		// An empty XferId gives null. Text that is not a UUID makes UUID.fromString throw
		// IllegalArgumentException.
		return get("XferId").isEmpty() ? null : UUID.fromString(get("XferId"));
	}

	String getXferRetry() {
		return get("XferRetry");
	}

	String getUserStr() {
		return get("UserStr");
	}

	String getOperation() {
		return get("Operation");
	}

	String getCookie() {
		return get("Cookie");
	}

	String getQuery() {
		return get("Query");
	}

	void setQuery(String query) {
		set("Query", query);
	}

	void setQueryResponse(String queryResponse) {
		set("QueryResponse", queryResponse);
	}

	String getSessionId() {
		return get("SessionId");
	}

	void setSessionId(String sessionId) {
		set("SessionId", sessionId);
	}

	String getBwMeasurement() {
		return get("BwMeasurement");
	}

	String getPreXferSourceBytes() {
		return get("PreXferSourceBytes");
	}

	String getPreXferSourceFileCount() {
		return get("PreXferSourceFileCount");
	}

	String getSource() {
		return get("Source");
	}

	void setSource(String source) {
		set("Source", source);
	}

	String getDestination() {
		return get("Destination");
	}

	void setDestination(String destination) {
		set("Destination", destination);
	}

	void setFileBytes(String fileBytes) {
		set("FileBytes", fileBytes);
	}

	String getFile() {
		return get("File");
	}

	String getStartByte() {
		return get("StartByte");
	}

	String getBytesCont() {
		return get("BytesCont");
	}

	String getSize() {
		return get("Size");
	}

	String getWritten() {
		return get("Written");
	}

	String getFileChecksum() {
		return get("FileChecksum");
	}

	String getFileChecksumType() {
		return get("FileChecksumType");
	}

	String getCode() {
		return get("Code");
	}

	void setCode(String code) {
		set("Code", code);
	}

	String getDescription() {
		return get("Description");
	}

	void setDescription(String description) {
		set("Description", description);
	}

	String getChannel() {
		return get("Channel");
	}

	String getHost() {
		return get("Host");
	}

	String getUser() {
		return get("User");
	}

	String getDirection() {
		return get("Direction");
	}

	String getRate() {
		return get("Rate");
	}

	void setRate(String rate) {
		set("Rate", rate);
	}

	String getMinRate() {
		return get("MinRate");
	}

	void setMinRate(String minRate) {
		set("MinRate", minRate);
	}

	String getPolicy() {
		return get("Policy");
	}

	void setPolicy(String policy) {
		set("Policy", policy);
	}

	String getEncryption() {
		return get("Encryption");
	}

	String getTags() {
		return get("Tags");
	}

	String getStartTime() {
		return get("StartTime");
	}

	String getUdpPort() {
		return get("UdpPort");
	}

	String getToken() {
		return get("Token");
	}

	String getBandwidthCap() {
		return get("BandwidthCap");
	}

	String getDelay() {
		return get("Delay");
	}

	String getPmtu() {
		return get("Pmtu");
	}

	String getElapsedUsec() {
		return get("ElapsedUsec");
	}

	String getTransferBytes() {
		return get("TransferBytes");
	}

	String getWrittenBytes() {
		return get("WrittenBytes");
	}

	String getLostBytes() {
		return get("LostBytes");
	}

	String getManifestFile() {
		return get("ManifestFile");
	}

	String getRetryTimeout() {
		return get("RetryTimeout");
	}

	String getServerNodeId() {
		return get("ServerNodeId");
	}

	String getServerClusterId() {
		return get("ServerClusterId");
	}

	String getClientNodeId() {
		return get("ClientNodeId");
	}

	String getClientClusterId() {
		return get("ClientClusterId");
	}

	String getTransfersAttempted() {
		return get("TransfersAttempted");
	}

	String getTransfersFailed() {
		return get("TransfersFailed");
	}

	String getTransfersPassed() {
		return get("TransfersPassed");
	}

	String getTransfersSkipped() {
		return get("TransfersSkipped");
	}

	String getSourcePathsScanAttempted() {
		return get("SourcePathsScanAttempted");
	}

	String getSourcePathsScanFailed() {
		return get("SourcePathsScanFailed");
	}

	String getSourcePathsScanIrregular() {
		return get("SourcePathsScanIrregular");
	}

	String getSourcePathsScanExcluded() {
		return get("SourcePathsScanExcluded");
	}
}
