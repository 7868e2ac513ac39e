package com.valrinex.faspmanager;

import java.util.List;
import java.util.UUID;

/** Stream orders handler class for serializable sub-stream mode transfers */
public class StreamOrder extends TransferOrder {
	
	/**
	 * Constructor to build the object, local location is always stream source.
	 * 
	 * @param destination
	 * @param options
	 */
	public StreamOrder(RemoteLocation destination, XferParams options) {
		// The source is always a new LocalLocation; only the remote destination and options come
		// from the caller.
		super(new LocalLocation(), destination, options);
	}
	
	
	/**
	 * Overrides validation with nothing, so a stream order is never rejected here.
	 */
	@Override public void validate() throws ValidationException {
	}
	
	@Override
	protected List<AscpParameter> buildCommandLineParams(UUID xferId, int xferRetry) {
		// Set before calling super so the built list reflects persist being off.
		getXferParams().persist = false;
		List<AscpParameter> params = super.buildCommandLineParams(xferId, xferRetry);
		params.add(params.size() - 1, new AscpParameter(AscpOption.ChunkSize, StreamWorker.CHUNK_SIZE));
		// Goes after ChunkSize and before that same final entry.
		params.add(params.size() - 1, new AscpParameter(AscpOption.FaspmgrIo));
		return params;
	}
}
