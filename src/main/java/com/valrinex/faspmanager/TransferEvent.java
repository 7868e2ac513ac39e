package com.valrinex.faspmanager;

/**
 * Kinds of events reported about a transfer session and its files.
 */
public enum TransferEvent {

    /**
     * Fired after a bandwidth measurement.
     */
    BANDWIDTH_MEASUREMENT("Bandwidth measurement"),

    /**
     * Fired when a connection attempt is made.
     */
    CONNECTING("Connecting"),

    /**
     * Fired when a file transfer fails.
     */
    FILE_ERROR("File error"),

    /**
     * Fired when a file transfer is started.
     */
    FILE_START("File start"),

    /**
     * Fired when a file transfer is stopped.
     */
    FILE_STOP("File stop"),

    /**
     * Fired to indicate the progress of the current transfer.
     */
    PROGRESS("Progress"),

    /**
     * Fired when the target rate has been changed.
     */
    RATE_MODIFICATION("Rate modification"),

    /**
     * Fired when a session error occurs.
     */
    SESSION_ERROR("Session error"),

    /**
     * Fired when a transfer session is started.
     */
    SESSION_START("Session start"),

    /**
     * Fired when a transfer session is stopped.
     */
    SESSION_STOP("Session stop"),


    FILE_SKIP("File skip"),

    ARG_STOP("Arg stop");

    /**
     * Human-readable text, for example "Session stop" for SESSION_STOP.
     */
    private final String description;

    /**
     * Constructs a TransferEvent from a given the description.
     * 
     * @param desc description string of file session event
     */
    TransferEvent(String desc) {
        this.description = desc;
    }

    /**
     * Returns the description of this event
     * 
     * @return description string
     */
    public String getDescription() {
        // Same text as toString.
        return description;
    }

    /**
     * Returns the description of this event
     * 
     * @return the description
     */
    @Override
    public String toString() {
        // Returns the description rather than the constant name, so use name() to round-trip with
        // valueOf.
        return description;
    }

}
