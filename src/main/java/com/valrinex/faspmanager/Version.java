package com.valrinex.faspmanager;

/**
 * Enumeration of FASP protocol versions and corresponding management stream versions. By default, Fasp2.
 */
public enum Version {
	FASP1("1", "FASPMGR 1"),
	FASP2("2", "FASPMGR 2");

	public static final Version DEFAULT = FASP2;

	String mgmtId;
	String version;

	static Version fromString(String version) {
		// Trimming lets input with surrounding whitespace match.
		version = version.trim();
		for (Version v : Version.values()) {
			// Accepts either the bare number, such as "2", or the management id, such as "FASPMGR
			// 2".
			if (v.version.equals(version) || v.mgmtId.equals(version))
				return v;
		}
		// Unknown input fails here when assertions are enabled; otherwise it falls back to FASP2.
		assert false : version;
		return DEFAULT;
	}

	Version(String version, String mgmtId) {
		this.version = version;
		this.mgmtId = mgmtId;
	}

	@Override
	public String toString() {
		// Returns the bare number, not the management id.
		return version;
	}

}
