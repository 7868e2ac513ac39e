/*
 * Turns a pair of extended-attribute preservation modes, one for the local side and one for the
 * remote side, into ascp command-line parameters. It has the same shape as AclOption but targets
 * the PreserveExtendedAttributes and RemotePreserveExtendedAttributes switches.
 */
package com.valrinex.faspmanager;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAttributesOption {
    public static enum Mode {
        None("None", "none"), Native("Native", "native"), Metafile("Metafile", "metafile");

        public static final Mode DEFAULT = None;

        /**
         * Holds the lowercase value that buildCommandLineParams places after the switch, such as
         * "metafile" for Metafile.
         */
        final String commandLineOption;

        private final String description;

        Mode(String description, String commandLineOption) {
            this.description = description;
            this.commandLineOption = commandLineOption;
        }

        public String getCommandLineOption() {
            return commandLineOption;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private Mode preserve;
    private Mode remotePreserve;

    public ExtendedAttributesOption() {
        // Both sides default to None rather than null, so two parameters carrying "none" are still
        // produced.
        this(Mode.None, Mode.None);
    }

    public ExtendedAttributesOption(Mode preserve, Mode remotePreserve) {
        this.preserve = preserve;
        this.remotePreserve = remotePreserve;
    }

    /**
     * A null mode contributes no parameter, and with both null the list is empty. Local comes
     * before remote: (Metafile, Native) gives PreserveExtendedAttributes with "metafile", then
     * RemotePreserveExtendedAttributes with "native".
     */
    List<AscpParameter> buildCommandLineParams() {
        List<AscpParameter> params = new ArrayList<>();

        if (preserve != null) {
            params.add(new AscpParameter(AscpOption.PreserveExtendedAttributes, preserve.getCommandLineOption()));
        }
        if (remotePreserve != null) {
            params.add(new AscpParameter(AscpOption.RemotePreserveExtendedAttributes, remotePreserve.getCommandLineOption()));
        }
        return params;
    }
}
