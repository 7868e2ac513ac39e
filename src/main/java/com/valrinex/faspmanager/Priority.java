/*
 * Transfer priorities, each with a description, a numeric management value and a numeric
 * command-line value.
 */
package com.valrinex.faspmanager;

/** Enum to define the transfer priority */
enum Priority {
	HIGH("High", 1, 1),  // $NON-NLS-1$
	NORMAL("Normal", 2, 2);  // $NON-NLS-1$
	
	public static final Priority DEFAULT = NORMAL;
	
	final int mgmtValue;
	final int commandLineValue;
	private final String description;
	
	/**
	 * Compares the management value as text, so "1" yields HIGH; unknown or null input fails the
	 * assertion when enabled, otherwise returns NORMAL.
	 */
	static Priority fromMgmtValue(String mgmtValue) {
		for (final Priority priority : values()) {
			if ((priority.mgmtValue + "").equals(mgmtValue)) { // $NON-NLS-1$
				return priority;
			}
		}
		assert false : mgmtValue;
		return DEFAULT;
	}
	
	Priority(String description, int mgmtValue, int commandLineValue) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		this.commandLineValue = commandLineValue;
	}
	
	/**
	 * Prefixes the number with -U, giving -U2 for NORMAL.
	 */
	String getCommandLineOption() {
		return "-U" + commandLineValue; // $NON-NLS-1$
	}
	
	@Override public String toString() {
		return description;
	}
}
