/*
 * Lists the ascp command-line switches, each with a single-dash short form, a double-dash long
 * form, or both, plus an enabled flag. The constructors check each form when the class loads, so
 * one malformed entry throws IllegalArgumentException and the whole enum fails to initialise.
 * getOpt returns the short form when there is one and otherwise the long form; this is the string
 * that callers such as Environment put on an ascp command line. Source, Destination and Custom
 * have no switch text at all.
 */
package com.valrinex.faspmanager;

public enum AscpOption {
    /**
     * Version is the only constant given both forms, so getOpt returns "-A" and getLongOpt returns
     * "--version".
     */
    Version("-A", "--version"), DisableEncryption("-T"), Cipher("-c"), CreateTargetDirectory("-d"),
    PreserveFileTimestamp("-p"), Quiet("-q"), Verbose("-v"), Debug1("-D"), Debug2("-DD"), Debug3("-DDD"),
    ManagementPort("-M"), MaxTransferRate("-l"), MinTransferRate("-m"),
    /**
     * The false argument creates these options disabled, as it does for RemoteAscpBinary below, so
     * isDisabled returns true for all four.
     */
    TestBandwidthFromServerToClient("-wr", false), TestBandwidthFromClientToServer("-wf", false),
    ProbeRate("-K", false), ResumeLevel("-k"), PrivateKeyFile("-i"), DatagramSize("-Z"), UserString("-u"),
    RetransmissionRequestMaxSize("-X"), FileBlockReadSize("-g"), FileBlockWriteSize("-G"),
    RemoteAscpBinary("-S", false), LocalLoggingDirectoryPath("-L"), RemoteLoggingDirectoryPath("-R"),
    PrePostCommand("-e"), AlternateConfigFile("-f"), ParallelTransfer("-C"), ExcludePattern("-E"),
    IncludePattern("-N"), ExcludeNewerThan("--exclude-newer-than"), ExcludeOlderThan("--exclude-older-than"),
    FaspPort("-O"), SshPort("-P"), Token("-W"), PartialFileTransfer("-@"), EnableIpv6("-6"), Mode("--mode"),
    Host("--host"), Policy("--policy"), User("--user"), Keepalive("--keepalive"), ChunkSize("--chunk-size"),
    FaspmgrIo("--faspmgr-io"), SaveBeforeOverwrite("--save-before-overwrite"),
    PartialFileSuffix("--partial-file-suffix"), SkipSpecialFiles("--skip-special-files"),
    SymbolicLinks("--symbolic-links"), RemoveAfterTransfer("--remove-after-transfer"),
    RemoveEmptyDirectories("--remove-empty-directories"), RemoveEmptySourceDirectory("--remove-empty-source-directory"),
    PrecalculateJobSize("--precalculate-job-size"), LegacyOverwrite("-o"), Overwrite("--overwrite"),
    FileManifest("--file-manifest"), FileManifestPath("--file-manifest-path"),
    FileManifestInProgressSuffix("--file-manifest-inprogress-suffix"), FileCrypt("--file-crypt"),
    RetryTimeout("--retry-timeout"), SourceBase("--src-base"), FileList("--file-list"),
    FilePairList("--file-pair-list"), PreserveFileOwnerUid("--preserve-file-owner-uid"),
    PreserveFileOwnerGid("--preserve-file-owner-gid"), CheckSshFingerprint("--check-sshfp"),
    IgnoreSshFingerprint("--ignore-host-key"), Proxy("--proxy"),

    // http fallback
    HttpFallbackEnable("-y"), HttpFallbackEncodeTransfersAsJpeg("-j"),
    HttpFallbackHttpsKeyFileName("-Y"), HttpFallbackHttpsCertificateFileName("-I"),
    HttpFallbackPort("-t"), HttpFallbackProxyServerAddress("-x"),

    FileChecksum("--file-checksum"), Tags64("--tags64"),

    MoveAfterTransfer("--move-after-transfer"), SourceRoot("--source-prefix"),
    ApplyLocalDocroot("--apply-local-docroot"),

    MultiSessionThreshold("--multi-session-threshold"), DeleteBeforeTransfer("--delete-before-transfer"),

    PreserveAcls("--preserve-acls"), RemotePreserveAcls("--remote-preserve-acls"),

    PreserveExtendedAttributes("--preserve-xattrs"), RemotePreserveExtendedAttributes("--remote-preserve-xattrs"),

    PreserveCreationTime("--preserve-creation-time"), PreserveAccessTime("--preserve-access-time"),
    PreserveModificationTime("--preserve-modification-time"),

    PreserveSourceAccessTime("--preserve-source-access-time"),

    SkipDuplicateCheck("--skip-dir-traversal-dupes"),

    // Special purpose options
    Source, Destination, Custom;

    /**
     * The one-string constructor fills exactly one of opt and longOpt, and the two-string
     * constructor fills both.
     */
    private String opt;
    private String longOpt;
    private boolean enabled;

    AscpOption() {
        enabled = true;
    }

    AscpOption(String opt) {
        this(opt, true);
    }

    /**
     * The value goes to longOpt when it starts with "--" and to opt otherwise. For example, "-DD"
     * is stored as opt and "--mode" as longOpt. A null, empty or dashless value throws before any
     * field is set.
     */
    AscpOption(String opt, boolean enabled) {
        if (opt == null || opt.isEmpty() || !opt.startsWith("-")) {
            throw new IllegalArgumentException("Invalid option name: " + opt);
        }
        if (opt.startsWith("--")) {
            longOpt = opt;
        } else {
            this.opt = opt;
        }
        this.enabled = enabled;
    }

    AscpOption(String opt, String longOpt) {
        this(opt, longOpt, true);
    }

    /**
     * Both forms are required here. opt needs only a leading dash, while longOpt must begin with
     * two dashes.
     */
    AscpOption(String opt, String longOpt, boolean enabled) {
        if (opt == null || opt.isEmpty() || !opt.startsWith("-")) {
            throw new IllegalArgumentException("Invalid option opt: " + opt);
        }
        if (longOpt == null || longOpt.isEmpty() || !longOpt.startsWith("--")) {
            throw new IllegalArgumentException("Invalid option longOpt: " + longOpt);
        }
        this.opt = opt;
        this.longOpt = longOpt;
        this.enabled = enabled;
    }

    /**
     * True for every constant built with a switch string and false only for Source, Destination
     * and Custom.
     */
    public boolean hasOpt() {
        return getOpt() != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    /**
     * @return either the opt (single dash) or longOpt (double dash) that exists.
     */
    public String getOpt() {
        // Prefers the short form, so Version yields "-A" and Mode yields "--mode".
        return opt != null ? opt : longOpt;
    }

    /**
     * Null for options defined only by a short form, such as Quiet.
     */
    public String getLongOpt() {
        return longOpt;
    }
}
