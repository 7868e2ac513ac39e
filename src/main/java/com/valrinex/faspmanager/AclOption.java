/*
 * Turns a pair of ACL preservation modes, one for the local side and one for the remote side, into
 * ascp command-line parameters. Each mode that is not null yields one parameter that pairs the
 * PreserveAcls or RemotePreserveAcls option with the mode's lowercase command-line value.
 */
package com.valrinex.faspmanager;

import java.util.ArrayList;
import java.util.List;

public class AclOption {
    public static enum Mode {
        None("None", "none"), Native("Native", "native"), Metafile("Metafile", "metafile");

        public static final Mode DEFAULT = None;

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

    public AclOption() {
        // The no-argument form sets both sides to None rather than null, so buildCommandLineParams
        // still emits both options with the value "none" instead of leaving them out.
        this(Mode.None, Mode.None);
    }

    public AclOption(Mode preserve, Mode remotePreserve) {
        this.preserve = preserve;
        this.remotePreserve = remotePreserve;
    }

    /**
     * A null mode skips its parameter, and with both null the list is empty. Local comes before
     * remote: (Native, Metafile) gives PreserveAcls with "native", then RemotePreserveAcls with
     * "metafile".
     */
    List<AscpParameter> buildCommandLineParams() {
        List<AscpParameter> params = new ArrayList<>();
        if (preserve != null) {
            params.add(new AscpParameter(AscpOption.PreserveAcls, preserve.getCommandLineOption()));
        }
        if (remotePreserve != null) {
            params.add(new AscpParameter(AscpOption.RemotePreserveAcls, remotePreserve.getCommandLineOption()));
        }
        return params;
    }
}
