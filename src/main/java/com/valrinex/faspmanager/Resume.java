/*
 * Resume comparison levels numbered 0 to 3; toString returns that number as text, e.g. "2" for
 * SPARSE_CHECKSUM, while getDescription gives the label.
 */
package com.valrinex.faspmanager;

public enum Resume {
	OFF("None", 0),
	FILE_ATTRIBUTES("Compare file attributes", 1),
	SPARSE_CHECKSUM("Compare sparse file checksums", 2),
	FULL_CHECKSUM("Compare full file checksums", 3);
	
	private String description;
	private int commandLineValue;
	
	Resume(String description, int commandLineValue) {
		this.description = description;
		this.commandLineValue = commandLineValue;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override public String toString() {
		return Integer.toString(commandLineValue);
	}
}
