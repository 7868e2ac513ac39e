/*
 * Stand-in for the transfer program ascp, which can't be had here. It is written from the
 * library's side of the conversation only: the options that the library puts on the command line
 * and the management messages that it reads and writes. Run by stubs/bin/ascp.
 *
 * The "remote" host is this machine whatever host name it is given, and remote paths are paths
 * here: a transfer copies files on this machine and reports each step over the management socket
 * (-M). Where a port file exists (FaspManager.listenForServerSessions), it also reports the
 * transfer there, as the receiving server would, and asks that manager to authorize it.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ascp {
    static final String VERSION = "0.9.0";
    static final Set<String> SWITCHES = Set.of("-A", "-T", "-q", "-6", "-d", "-p", "-v", "-D", "-DD", "-DDD");
    static final int CHUNK = 16 * 1024;

    final Map<String, List<String>> opts = new HashMap<>();
    String destinationRoot = ".";
    final String sessionId = UUID.randomUUID().toString();
    final long startMillis = System.currentTimeMillis();
    Mgmt client;
    Mgmt server;

    volatile boolean cancelled, stopRequested, doneRequested;
    volatile int rateKbps, minRateKbps;
    volatile String policy;
    final LinkedBlockingQueue<Map<String, String>> sources = new LinkedBlockingQueue<>();
    final Map<String, RandomAccessFile> streams = new HashMap<>();
    final List<String> manifest = new ArrayList<>();
    final List<String> sourcePaths = new ArrayList<>();

    long transferBytes;
    int attempted, passed, failed, skipped, scanAttempted, scanExcluded, scanFailed, scanIrregular;
    String lastErrorCode = "";
    String checksum = "", checksumType = "";

    public static void main(String[] args) throws Exception {
        System.exit(new Ascp().run(args));
    }

    String opt(String name) {
        List<String> values = opts.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    List<String> all(String name) {
        return opts.getOrDefault(name, List.of());
    }

    int run(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--")) {
                int eq = a.indexOf('=');
                opts.computeIfAbsent(eq < 0 ? a : a.substring(0, eq), k -> new ArrayList<>()).add(eq < 0 ? "" : a.substring(eq + 1));
            } else if (a.startsWith("-") && a.length() > 1) {
                String value = SWITCHES.contains(a) || i + 1 == args.length ? "" : args[++i];
                opts.computeIfAbsent(a, k -> new ArrayList<>()).add(value);
            } else {
                // Each bare argument replaces destinationRoot, so the last one wins and sources
                // come only from --file-list or --file-pair-list; ascp itself reads the bare
                // arguments before the last as source paths.
                destinationRoot = a;
            }
        }
        if (opts.containsKey("-A")) {
            // Only the version line is printed, plus the license file when -DD is also given,
            // whereas ascp -A prints license information along with the version.
            System.out.println("ascp version " + VERSION);
            if (opts.containsKey("-DD")) {
                System.out.print(Files.readString(home().resolve("license.xml")));
            }
            return 0;
        }
        return transfer();
    }

    static Path home() {
        return Paths.get(System.getProperty("ascp.home", "."));
    }

    // ---------------------------------------------------------------- the transfer

    int transfer() throws Exception {
        if (opt("-l") != null) rateKbps = Integer.parseInt(opt("-l"));
        if (opt("-m") != null) minRateKbps = Integer.parseInt(opt("-m"));
        policy = policyMgmtValue(opt("--policy"));
        String tags = opt("--tags64") == null ? "" : new String(Base64.getDecoder().decode(opt("--tags64")), StandardCharsets.UTF_8);
        boolean send = "send".equals(opt("--mode"));

        Map<String, String> common = new LinkedHashMap<>();
        common.put("SessionId", sessionId);
        common.put("Host", opt("--host") == null ? "" : opt("--host"));
        common.put("User", opt("--user") == null ? "" : opt("--user"));
        common.put("Cookie", env("ASPERA_SCP_COOKIE"));
        common.put("XferId", find(tags, "\"xfer_id\":\"([^\"]*)\""));
        common.put("XferRetry", find(tags, "\"xfer_retry\":(\\d+)"));
        common.put("Tags", tags);

        if (opt("-M") != null) {
            client = new Mgmt(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(opt("-M"))), true);
            Map<String, String> init = new LinkedHashMap<>(common);
            init.put("UserStr", opt("-u") == null ? "" : opt("-u"));
            client.send("INIT", init);
        }
        server = connectServer();
        if (server != null) {
            Map<String, String> init = new LinkedHashMap<>(common);
            init.put("Operation", "Transfer");
            server.send("INIT", init);
            server.send("QUERY", fields("Query", "AUTHORIZATION", "SessionId", sessionId));
            String answer = server.authorization.poll(1, TimeUnit.SECONDS);
            if ("Denied".equals(answer)) {
                return fail("13", "Transfer denied by the server");
            }
        }

        if (opt("--proxy") != null && !reachProxy(opt("--proxy"))) {
            return fail("40", "Cannot reach the proxy " + opt("--proxy"));
        }
        List<Item> items = scan();
        long total = 0;
        for (Item item : items) total += item.size();
        Map<String, String> session = new LinkedHashMap<>(common);
        session.put("UserStr", opt("-u") == null ? "" : opt("-u"));
        session.put("Direction", send ? "Send" : "Receive");
        session.put("Rate", Integer.toString(rateKbps));
        session.put("MinRate", Integer.toString(minRateKbps));
        session.put("Policy", policy);
        session.put("Encryption", opts.containsKey("-T") ? "No" : "Yes");
        session.put("StartTime", Long.toString(startMillis));
        session.put("Source", sourcePaths.stream().collect(Collectors.joining("\t")));
        session.put("Destination", destinationRoot);
        session.put("PreXferSourceFileCount", Integer.toString(items.size()));
        session.put("PreXferSourceBytes", Long.toString(total));
        report("SESSION", session);

        for (Item item : items) {
            if (cancelled || stopRequested) break;
            send(item);
        }
        if (opts.containsKey("--keepalive")) {
            while (!cancelled && !stopRequested && !(doneRequested && sources.isEmpty())) {
                Map<String, String> start = sources.poll(100, TimeUnit.MILLISECONDS);
                if (start != null) send(startItem(start));
            }
        }
        if (opts.containsKey("--faspmgr-io")) {
            while (!cancelled && !doneRequested && !(stopRequested && streamsClosed())) {
                Thread.sleep(50);
            }
        }
        if (opts.containsKey("--remove-empty-directories")) {
            for (Item item : items) removeEmptyDirectories(item.top);
        }
        if (cancelled) {
            return fail("15", "Transfer cancelled");
        }
        if (failed > 0) {
            return fail(lastErrorCode, failed + " of " + attempted + " files failed");
        }
        Map<String, String> done = totals();
        String manifestFile = writeManifest();
        if (manifestFile != null) done.put("ManifestFile", manifestFile);
        report("DONE", done);
        return 0;
    }

    int fail(String code, String description) {
        System.err.println("ascp: " + description);
        Map<String, String> error = totals();
        error.put("Code", code);
        error.put("Description", description);
        report("ERROR", error);
        return 1;
    }

    Map<String, String> totals() {
        return fields("TransferBytes", Long.toString(transferBytes), "WrittenBytes", Long.toString(transferBytes),
                "LostBytes", "0", "ElapsedUsec", Long.toString(elapsedUsec()),
                "TransfersAttempted", Integer.toString(attempted), "TransfersPassed", Integer.toString(passed),
                "TransfersFailed", Integer.toString(failed), "TransfersSkipped", Integer.toString(skipped),
                "SourcePathsScanAttempted", Integer.toString(scanAttempted), "SourcePathsScanExcluded", Integer.toString(scanExcluded),
                "SourcePathsScanFailed", Integer.toString(scanFailed), "SourcePathsScanIrregular", Integer.toString(scanIrregular));
    }

    long elapsedUsec() {
        return (System.currentTimeMillis() - startMillis) * 1000;
    }

    void report(String type, Map<String, String> fields) {
        if (client != null) client.send(type, fields);
        if (server != null) server.send(type, fields);
    }

    /** Connects to the proxy of a "dnat://[user[:password]@]host:port" address, as the transfer would. */
    static boolean reachProxy(String proxy) {
        Matcher m = Pattern.compile("dnats?://(?:[^@]*@)?(.+):(\\d+)").matcher(proxy);
        try (Socket socket = new Socket()) {
            // This only checks that the proxy accepts a connection within two seconds, and the
            // files are then copied without it; ascp carries the transfer itself through the
            // proxy.
            socket.connect(new InetSocketAddress(m.matches() ? m.group(1) : proxy, m.matches() ? Integer.parseInt(m.group(2)) : 0), 2000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    static String policyMgmtValue(String commandLine) {
        if ("fixed".equals(commandLine)) return "Fixed";
        if ("low".equals(commandLine)) return "Trickle";
        return "Adaptive";
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    static String env(String name) {
        String value = System.getenv(name);
        return value == null ? "" : value;
    }

    static Map<String, String> fields(String... nameValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) map.put(nameValues[i], nameValues[i + 1]);
        return map;
    }

    // ---------------------------------------------------------------- the files

    /** One file to send: its source, destination, the folder it was found under, and a byte range. */
    record Item(Path src, Path dst, Path top, long start, long end) {
        long size() {
            try {
                long size = Files.isSymbolicLink(src) ? 0 : Files.size(src);
                return (end < 0 ? size : Math.min(end, size)) - start;
            } catch (IOException e) {
                return 0;
            }
        }
    }

    List<Item> scan() throws IOException {
        List<String[]> pairs = new ArrayList<>();
        if (opt("--file-list") != null) {
            for (String line : Files.readAllLines(Paths.get(opt("--file-list")))) {
                if (!line.isEmpty()) pairs.add(new String[] {line, null});
            }
        } else if (opt("--file-pair-list") != null) {
            List<String> lines = Files.readAllLines(Paths.get(opt("--file-pair-list")));
            for (int i = 0; i + 1 < lines.size(); i += 2) pairs.add(new String[] {lines.get(i), lines.get(i + 1)});
        }
        long[] range = range(opt("-@"));
        Path root = Paths.get(destinationRoot);
        List<Item> items = new ArrayList<>();
        for (String[] pair : pairs) {
            sourcePaths.add(pair[0]);
            Path src = Paths.get(pair[0]);
            Path dst = pair[1] == null ? root.resolve(src.getFileName()) : root.resolve(pair[1]);
            scanAttempted++;
            if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
                scanFailed++;
                items.add(new Item(src, dst, src, range[0], range[1]));
            } else if (Files.isDirectory(src)) {
                try (Stream<Path> walk = Files.walk(src)) {
                    for (Path p : walk.sorted().collect(Collectors.toList())) {
                        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) continue;
                        if (p != src) scanAttempted++;
                        addItem(items, p, dst.resolve(src.relativize(p).toString()), src, range);
                    }
                }
            } else {
                addItem(items, src, dst, src, range);
            }
        }
        String[] share = opt("-C") == null ? null : opt("-C").split(":");
        if (share != null) {
            int index = Integer.parseInt(share[0]), count = Integer.parseInt(share[1]);
            List<Item> mine = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) if (i % count == index - 1) mine.add(items.get(i));
            items = mine;
        }
        return items;
    }

    void addItem(List<Item> items, Path src, Path dst, Path top, long[] range) {
        if (excluded(src, top)) {
            scanExcluded++;
        } else if (Files.isSymbolicLink(src) && "skip".equals(opt("--symbolic-links"))) {
            scanExcluded++;
        } else if (!Files.isRegularFile(src) && !Files.isSymbolicLink(src)) {
            scanIrregular++;
        } else {
            items.add(new Item(src, dst, top, range[0], range[1]));
        }
    }

    boolean excluded(Path src, Path top) {
        Path relative = top.equals(src) ? src.getFileName() : top.relativize(src);
        boolean included = all("-N").isEmpty();
        for (String pattern : all("-N")) included |= matches(pattern, src, relative);
        if (!included) return true;
        for (String pattern : all("-E")) if (matches(pattern, src, relative)) return true;
        return false;
    }

    static boolean matches(String pattern, Path src, Path relative) {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        return matcher.matches(src.getFileName()) || matcher.matches(relative);
    }

    static long[] range(String text) {
        if (text == null || text.isEmpty()) return new long[] {0, -1};
        String[] parts = text.split(":");
        return new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1])};
    }

    Item startItem(Map<String, String> start) {
        Path src = Paths.get(start.get("Source"));
        Path dst = Paths.get(destinationRoot).resolve(start.getOrDefault("Destination", src.getFileName().toString()));
        long[] range = range(start.get("FileBytes"));
        scanAttempted++;
        if (!Files.exists(src)) scanFailed++;
        return new Item(src, dst, src, range[0], range[1]);
    }

    void fileError(String file, String code, String description) {
        failed++;
        lastErrorCode = code;
        report("FILEERROR", fields("File", file, "Code", code, "Description", description));
    }

    /** Sends one file: STATS as it goes, then STOP; or SKIP, or FILEERROR. */
    void send(Item item) {
        Path src = item.src, dst = item.dst;
        String name = dst.toString();
        attempted++;
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
            fileError(src.toString(), "2", "No such file or directory");
            return;
        }
        try {
            Files.createDirectories(dst.toAbsolutePath().getParent());
            String links = opt("--symbolic-links");
            if (Files.isSymbolicLink(src) && links != null && links.startsWith("copy")) {
                if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) {
                    if (!links.equals("copy+force")) {
                        skip(name, 0);
                        return;
                    }
                    Files.delete(dst);
                }
                Files.createSymbolicLink(dst, Files.readSymbolicLink(src));
                stop(name, 0, 0, item.start);
                return;
            }
            long size = Files.size(src);
            long start = item.start, end = item.end < 0 ? size : Math.min(item.end, size);
            if (start < 0 || start > size || (item.end >= 0 && item.end <= start)) {
                fileError(name, "3", "Invalid byte range " + item.start + ":" + item.end);
                return;
            }
            boolean append = false;
            String crypt = opt("--file-crypt");
            if (Files.exists(dst) && item.end < 0) {
                long existing = Files.size(dst);
                // A protected file is stored in another form: it is never resumed.
                int resume = opt("-k") == null || crypt != null ? 0 : Integer.parseInt(opt("-k"));
                // Level 1 appends after checking only that the destination is shorter, and any
                // higher level appends only after a full byte comparison of the existing prefix;
                // ascp uses a sparse checksum at level 2 and a full checksum at level 3.
                if (resume > 0 && existing < size && (resume == 1 || Files.mismatch(src, dst) == existing)) {
                    start = existing;
                    append = true;
                } else if (!overwrite(src, dst, resume)) {
                    skip(name, size);
                    return;
                }
            }
            report("STATS", fields("File", name, "Size", Long.toString(end - item.start), "Written", "0",
                    "StartByte", Long.toString(item.start), "ElapsedUsec", Long.toString(elapsedUsec())));
            long written = copy(src, dst, start, end, append, crypt, name, item.start);
            if (written < 0) return;
            preserve(src, dst);
            manifest.add(name);
            if (opts.containsKey("--remove-after-transfer")) Files.delete(src);
            stop(name, end - item.start, start - item.start + written, item.start);
        } catch (Exception e) {
            fileError(name, "3", e.toString());
        }
    }

    /** The destination is replaced unless --overwrite, or a resume check, says otherwise. */
    boolean overwrite(Path src, Path dst, int resume) throws IOException {
        boolean different = Files.size(src) != Files.size(dst) || Files.mismatch(src, dst) >= 0;
        boolean older = Files.getLastModifiedTime(dst).compareTo(Files.getLastModifiedTime(src)) < 0;
        String mode = opt("--overwrite") == null ? "diff" : opt("--overwrite");
        if (resume > 0 && !different) return false;
        switch (mode) {
            case "always": return true;
            case "never": return false;
            case "older": return older;
            case "diff+older": return different && older;
            default: return different;
        }
    }

    /**
     * Copies bytes start..end of src, paced by the target rate, reporting STATS as it goes.
     * Returns the bytes written, or -1 when the transfer was cancelled.
     */
    long copy(Path src, Path dst, long start, long end, boolean append, String crypt, String name, long first)
            throws Exception {
        // The checksum is always SHA-256 and --file-checksum is never read, whereas ascp reports
        // checksums only of the type that option names, and none by default.
        String digestType = "SHA-256";
        MessageDigest digest = MessageDigest.getInstance(digestType);
        long written = 0;
        try (InputStream raw = Files.newInputStream(src);
             OutputStream out = append ? Files.newOutputStream(dst, StandardOpenOption.APPEND)
                     : Files.newOutputStream(dst)) {
            raw.skipNBytes(start);
            InputStream in = raw;
            long remaining = end - start;
            if (crypt != null) {
                in = crypt(raw, out, crypt);
                remaining = Long.MAX_VALUE;
            }
            byte[] buffer = new byte[CHUNK];
            int n;
            while (remaining > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                if (cancelled) return -1;
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                written += n;
                remaining -= n;
                transferBytes += n;
                pace();
                report("STATS", fields("File", name, "Size", Long.toString(end - first), "Written", Long.toString(start - first + written),
                        "BytesCont", Long.toString(start - first + written), "TransferBytes", Long.toString(transferBytes),
                        "WrittenBytes", Long.toString(transferBytes), "Rate", Integer.toString(rateKbps),
                        "ElapsedUsec", Long.toString(elapsedUsec())));
            }
        }
        checksum = toHex(digest.digest());
        checksumType = digestType;
        return written;
    }

    static String toHex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    /**
     * Content protection: "encrypt" writes a random IV, then the file under AES-CTR with a key
     * from the passphrase of ASPERA_SCP_FILEPASS; "decrypt" reads them back.
     */
    static InputStream crypt(InputStream in, OutputStream out, String mode) throws Exception {
        // The encrypted copy keeps the destination name chosen in scan, while ascp gives files it
        // encrypts with --file-crypt the .aspera-env extension.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(env("ASPERA_SCP_FILEPASS").getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        if (mode.equals("encrypt")) {
            new SecureRandom().nextBytes(iv);
            out.write(iv);
        } else {
            iv = in.readNBytes(16);
        }
        cipher.init(mode.equals("encrypt") ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new CipherInputStream(in, cipher);
    }

    /** Sleeps as long as the target rate asks for the bytes sent so far. */
    void pace() {
        int rate = rateKbps;
        if (rate <= 0) return;
        long dueMs = transferBytes * 8 / rate;
        long sleep = dueMs - (System.currentTimeMillis() - startMillis);
        try {
            if (sleep > 0) Thread.sleep(Math.min(sleep, 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Permissions for --preserve-acls, user attributes for --preserve-xattrs. */
    void preserve(Path src, Path dst) throws IOException {
        if (all("--preserve-acls").contains("native") || all("--remote-preserve-acls").contains("native")) {
            // For native ACLs only the POSIX permission bits are copied, whereas ascp carries over
            // the file's access control lists.
            Files.setPosixFilePermissions(dst, Files.getPosixFilePermissions(src));
        }
        if (all("--preserve-xattrs").contains("native") || all("--remote-preserve-xattrs").contains("native")) {
            UserDefinedFileAttributeView from = Files.getFileAttributeView(src, UserDefinedFileAttributeView.class);
            UserDefinedFileAttributeView to = Files.getFileAttributeView(dst, UserDefinedFileAttributeView.class);
            for (String attribute : from.list()) {
                ByteBuffer value = ByteBuffer.allocate(from.size(attribute));
                from.read(attribute, value);
                value.flip();
                to.write(attribute, value);
            }
        }
    }

    void skip(String name, long size) {
        skipped++;
        report("SKIP", fields("File", name, "Size", Long.toString(size)));
    }

    void stop(String name, long size, long written, long startByte) {
        passed++;
        report("STOP", fields("File", name, "Size", Long.toString(size), "Written", Long.toString(written),
                "StartByte", Long.toString(startByte), "FileChecksum", checksum, "FileChecksumType", checksumType,
                "TransferBytes", Long.toString(transferBytes), "ElapsedUsec", Long.toString(elapsedUsec())));
    }

    void removeEmptyDirectories(Path dir) throws IOException {
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    try (DirectoryStream<Path> entries = Files.newDirectoryStream(p)) {
                        if (!entries.iterator().hasNext()) Files.delete(p);
                    }
                }
            }
        }
    }

    String writeManifest() throws IOException {
        if (!"text".equals(opt("--file-manifest")) || opt("--file-manifest-path") == null) return null;
        Path file = Paths.get(opt("--file-manifest-path")).resolve("manifest-" + sessionId + ".txt");
        Files.createDirectories(file.getParent());
        Files.write(file, manifest);
        return file.toString();
    }

    // ---------------------------------------------------------------- streams (--faspmgr-io)

    synchronized boolean streamsClosed() {
        return streams.isEmpty();
    }

    synchronized void put(String destination) throws IOException {
        Path dst = Paths.get(destinationRoot).resolve(destination);
        Files.createDirectories(dst.toAbsolutePath().getParent());
        RandomAccessFile file = new RandomAccessFile(dst.toFile(), "rw");
        file.setLength(0);
        streams.put(destination, file);
        attempted++;
        report("STATS", fields("File", destination, "Written", "0", "ElapsedUsec", Long.toString(elapsedUsec())));
    }

    synchronized void write(String destination, long offset, byte[] body) throws IOException {
        RandomAccessFile file = streams.get(destination);
        file.seek(offset);
        file.write(body);
        transferBytes += body.length;
        report("STATS", fields("File", destination, "Written", Long.toString(file.length()), "TransferBytes", Long.toString(transferBytes),
                "ElapsedUsec", Long.toString(elapsedUsec())));
    }

    synchronized void close(String destination) throws IOException {
        RandomAccessFile file = streams.remove(destination);
        long size = file.length();
        file.close();
        manifest.add(destination);
        checksum = "";
        checksumType = "";
        stop(destination, size, size, 0);
    }

    // ---------------------------------------------------------------- the management connections

    /** Looks for the port file of a manager that listens for server sessions. */
    Mgmt connectServer() throws IOException {
        Path dir = home().resolve("var/run/aspera");
        if (!Files.isDirectory(dir)) return null;
        List<Path> portFiles;
        try (Stream<Path> list = Files.list(dir)) {
            portFiles = list.filter(p -> p.toString().endsWith(".optport"))
                    .sorted(Comparator.comparing((Path p) -> p.toFile().lastModified()).reversed()).collect(Collectors.toList());
        }
        for (Path portFile : portFiles) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile).trim())), 500);
                return new Mgmt(socket, false);
            } catch (IOException | NumberFormatException e) {
                // a port file left by a manager that is gone
            }
        }
        return null;
    }

    /** One management connection: writes messages, and reads the manager's on its own thread. */
    class Mgmt {
        final Socket socket;
        final OutputStream out;
        final LinkedBlockingQueue<String> authorization = new LinkedBlockingQueue<>();

        Mgmt(Socket socket, boolean controls) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            Thread reader = new Thread(() -> read(controls));
            reader.setDaemon(true);
            reader.start();
        }

        synchronized void send(String type, Map<String, String> fields) {
            StringBuilder b = new StringBuilder("FASPMGR 2\nType: ").append(type).append('\n');
            for (Map.Entry<String, String> f : fields.entrySet()) {
                if (!f.getValue().isEmpty()) b.append(f.getKey()).append(": ").append(f.getValue().replace('\n', ' ')).append('\n');
            }
            try {
                out.write(b.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                System.err.println("ascp: management connection lost: " + e);
            }
        }

        void read(boolean controls) {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                Map<String, String> message;
                while ((message = readMessage(in)) != null) {
                    if (controls) control(message, in);
                    else if ("QUERYRSP".equals(message.get("Type"))) authorization.add(message.getOrDefault("QueryResponse", ""));
                }
            } catch (IOException e) {
                System.err.println("ascp: " + e);
            }
            if (controls) cancelled = true;
        }

        void control(Map<String, String> message, InputStream in) throws IOException {
            String type = message.getOrDefault("Type", "");
            switch (type) {
                case "CANCEL": cancelled = true; break;
                case "STOP": stopRequested = true; break;
                case "DONE": doneRequested = true; break;
                case "START": sources.add(message); break;
                case "RATE":
                    rateKbps = Integer.parseInt(message.get("Rate"));
                    minRateKbps = Integer.parseInt(message.get("MinRate"));
                    policy = message.getOrDefault("Policy", policy);
                    report("NOTIFICATION", fields("Rate", Integer.toString(rateKbps), "MinRate", Integer.toString(minRateKbps),
                            "Policy", policy));
                    break;
                case "PUT": put(message.get("Destination")); break;
                case "WRITE":
                    byte[] body = in.readNBytes(Integer.parseInt(message.get("Size")));
                    write(message.get("Destination"), Long.parseLong(message.get("Offset")), body);
                    break;
                case "CLOSE": close(message.get("Destination")); break;
                default: System.err.println("ascp: unknown message " + type);
            }
        }
    }

    /** Reads one message: a first line, "Name: value" lines, an empty line. Null at the end. */
    static Map<String, String> readMessage(InputStream in) throws IOException {
        Map<String, String> message = new LinkedHashMap<>();
        boolean header = false;
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                if (header) return message;
                continue;
            }
            if (!header) {
                header = true;
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) message.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        return null;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8).replace("\r", "");
    }
}
