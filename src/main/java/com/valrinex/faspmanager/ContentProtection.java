package com.valrinex.faspmanager;

public enum ContentProtection {
    DECRYPT("Decrypt", "decrypt"),
    ENCRYPT("Encrypt", "encrypt"),
    /**
     * OFF maps to an empty command-line value.
     */
    OFF("Off", "");

    public static final ContentProtection DEFAULT = OFF;

    private final String description;
    private final String commandLineValue;

    ContentProtection(String description, String commandLineValue) {
        this.description = description;
        this.commandLineValue = commandLineValue;
    }

    public String getCommandLineOption() {
        return commandLineValue;
    }

    /**
     * Do not use Enum.name() for the textual description of options in the UI.
     *
     * @return description.
     */
    @Override
    public String toString() {
        // Shown in the UI. name() is not used for display.
        return description;
    }
}
