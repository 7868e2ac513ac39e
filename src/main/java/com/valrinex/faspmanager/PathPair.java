package com.valrinex.faspmanager;

/** Container class to handle mulitple source and destination pairs. */
/*package*/class PathPair {
	private String _src = "";
	private String _dest = "";
	
	/** ctor - Define only a source path, destination path will be derived */
	PathPair(String inSrc) throws ValidationException {
		// The destination is left empty, so users of this pair must derive it.
		if (isEmpty(inSrc)) throw new ValidationException("Source cannot be blank");
		_src = inSrc;
		_dest = "";
	}
	
	/** ctor - Copy an existing path pair */
	PathPair(PathPair inPair) throws ValidationException {
		// Copies both strings from another pair and rejects a null pair.
		if (inPair == null) throw new ValidationException("Path pair must not be null");
		_src = inPair.getSrc();
		_dest = inPair.getDest();
	}
	
	/** ctor - Define only specific source and desination paths */
	PathPair(String inSrc, String inDest) throws ValidationException {
		// Null and empty both count as blank, but whitespace-only strings pass.
		if (isEmpty(inSrc) || isEmpty(inDest)) {
			throw new ValidationException("You cannot pass a blank src or blank destination");
		}
		// A trailing slash marks a directory. a/ with b/, or a with b, is accepted; a/ with b is
		// rejected.
		if ((inDest.endsWith("/") && inSrc.endsWith("/")) || (!inDest.endsWith("/") && !inSrc.endsWith("/"))) {
			_src = inSrc;
			_dest = inDest;
		} else {
			throw new ValidationException("Pairs can either be BOTH directories or BOTH files, you cannot mix and match");
		}
	}
	
	/** return the destination path */
	String getDest() {
		return _dest;
	}
	
	/** return the source path */
	String getSrc() {
		return _src;
	}
	
	/** Helper function to check the emptyness of a string */
	private boolean isEmpty(String inString) {
		if (inString == null || inString.length() <= 0) return true;
		return false;
	}
}
