/*
 * Manifest options a transfer can request, each pairing the display label returned by toString
 * with the value used on the command line; NONE is the default.
 */
package com.valrinex.faspmanager;

public enum Manifest {
	NONE("None", "none"),
	TEXT("Text", "text");
	
	public static final Manifest DEFAULT = NONE;
	
	private final String description;
	private final String commandLineValue;
	
	Manifest(String description, String commandLineoption) {
		this.description = description;
		commandLineValue = commandLineoption;
	}
	
	public String getCommandLineOption() {
		return commandLineValue;
	}
	
	@Override public String toString() {
		return description;
	}
}
