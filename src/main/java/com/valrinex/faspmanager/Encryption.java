/*
 * Each cipher choice carries a UI label, a management value of "Yes" or "No", and a command-line
 * fragment. AES128 has an empty fragment, while NONE uses the "-T" switch that AscpOption names
 * DisableEncryption.
 */
package com.valrinex.faspmanager;

public enum Encryption {
    AES128("AES-128", "Yes", ""),
    NONE("Off", "No", "-T"),
    AES192("AES-192", "Yes", "aes192"),
    AES256("AES-256", "Yes", "aes256");
    
    public static final Encryption DEFAULT = NONE;

    final String commandLineOption;

    final String mgmtValue;

    private final String description;

    /**
     * Returns the first constant in declaration order whose mgmtValue matches. All three AES
     * constants share "Yes", so "Yes" returns AES128 and reordering the constants would change
     * that result; "No" returns NONE. An unknown value trips the assertion when assertions are
     * enabled and otherwise falls back to DEFAULT, which is NONE.
     */
    static Encryption fromMgmtValue(String mgmtValue) {
        for (Encryption encryption : Encryption.values()) {
            if (encryption.mgmtValue.equals(mgmtValue)) {
                return encryption;
            }
        }

        assert false : mgmtValue;
        return DEFAULT;
    }

    Encryption(String description, String mgmtValue, String commandLineOption) {
        this.description = description;
        this.mgmtValue = mgmtValue;
        this.commandLineOption = commandLineOption;
    }

    public String getCommandLineOption() {
        return commandLineOption;
    }

    /**
     * Do not use Enum.name() for the textual description of options in the UI.
     *
     * @return description.
     */
    @Override
    public String toString() {
        return description;
    }
}
