/*
 * Lists the states a transferred file can be in, each paired with a readable label.
 */
package com.valrinex.faspmanager;

public enum FileState {
	FAILED("Failed"),
	FINISHED("Complete"),
	TRANSFERRING("Transferring"),
	IDLE("Idle"),
	SKIPPED("Skipped");

	private String description;

	FileState(String description) {
		this.description= description;
	}

	/**
	 * Returns the label, not the constant name: FINISHED prints as "Complete".
	 */
	public String toString() {
		return description;
	}
}
