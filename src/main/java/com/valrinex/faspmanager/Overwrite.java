/*
 * Destination overwrite rules, each with a human-readable description and a command-line value;
 * DIFFERENT is the default.
 */
package com.valrinex.faspmanager;

/** enumerations to define destination overwrite options */
public enum Overwrite {
	ALWAYS("Always overwrite", "always"),
	DIFFERENT("Overwrite if the source is different", "diff"),
	DIFFERENT_AND_OLDER("Overwrite if the source is both different and newer", "diff+older"),
	NEVER("Never overwrite", "never"),
	OLDER("Overwrite if older", "older");
	
	public static final Overwrite DEFAULT = DIFFERENT;
	
	private final String description;
	private final String commandLineValue;
	
	Overwrite(String description, String commandLineoption) {
		commandLineValue = commandLineoption;
		this.description = description;
	}
	
	public String getCommandLineOption() {
		return commandLineValue;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the command-line value rather than the description, so DIFFERENT_AND_OLDER prints as
	 * diff+older.
	 */
	@Override public String toString() {
		return commandLineValue;
	}
}
