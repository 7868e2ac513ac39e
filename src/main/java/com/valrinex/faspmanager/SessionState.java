/*
 * Session lifecycle states, each rendered by toString as a capitalized label; both CANCELED and
 * CANCELLED exist, so a check for cancellation must cover either spelling.
 */
package com.valrinex.faspmanager;

public enum SessionState {
	AUTHENTICATING("Authenticating"),
	CANCELED("Canceled"),
	CANCELLED("Cancelled"),
	CANCELING("Canceling"),
	CONNECTING("Connecting"),
	FAILED("Failed"),
	FINISHED("Finished"),
	IDLE("Idle"),
	STARTING("Starting"),
	TRANSFERRING("Transferring");

	private String name;

	SessionState(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
