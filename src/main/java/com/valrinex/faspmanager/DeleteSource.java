/*
 * Maps each choice for deleting the source to a UI label and a comma-separated key=value string.
 * FILES_AND_DIRECTORIES combines the strings of the other two, and OFF, the default, carries an
 * empty string.
 */
package com.valrinex.faspmanager;

public enum DeleteSource {
    FILES("Files", "RemoveAfterTransfer=yes"),
    EMPTY_DIRECTORIES("Empty directories", "RemoveEmptyDirectories=yes"),
    FILES_AND_DIRECTORIES("Files and directories",
            "RemoveEmptyDirectories=yes,RemoveAfterTransfer=yes"),
    OFF("Off", "");

    public static final DeleteSource DEFAULT = OFF;

    /**
     * Package-private with no getter, so only code in this package reads the string.
     */
    final String commandLineOption;

    private final String description;

    DeleteSource(String description, String commandLineOption) {
        this.description = description;
        this.commandLineOption = commandLineOption;
    }

    @Override
    public String toString() {
        return description;
    }
}
