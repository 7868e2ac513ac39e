/*
 * Transfer policies, each carrying a display description, a management-side name and a
 * command-line value that toString returns.
 */
package com.valrinex.faspmanager;

/** Enum to define the transfer policy */
public enum Policy {
	FIXED("Fixed", "Fixed", "fixed"),
	FAIR("Fair", "Adaptive", "fair"), // $NON-NLS-1$
	HIGH("High", "Adaptive", "high"), // $NON-NLS-1$
	LOW("Low", "Trickle", "low"); // $NON-NLS-1$
	
	public static final Policy DEFAULT = FAIR;
	
	final String mgmtValue;
	
	final String commandLineOption;
	
	private final String description;
	
	/**
	 * Linear search in declaration order; FAIR and HIGH share Adaptive, so Adaptive always
	 * resolves to FAIR. An unknown or null name fails the assertion when assertions are enabled,
	 * and otherwise falls back to DEFAULT (FAIR).
	 */
	public static Policy fromMgmtValue(String mgmtValue) {
		for (final Policy policy : values()) {
			if (policy.mgmtValue.equals(mgmtValue)) {
				return policy;
			}
		}
		assert false : mgmtValue;
		return DEFAULT;
	}
	
	Policy(String description, String mgmtValue, String commandLineoption) {
		this.description = description;
		this.mgmtValue = mgmtValue;
		commandLineOption = commandLineoption;
	}
	
	public String getMgmtValue() {
		return mgmtValue;
	}
	
	public String getCommandLineOption() {
		return commandLineOption;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override public String toString() {
		return commandLineOption;
	}
}
