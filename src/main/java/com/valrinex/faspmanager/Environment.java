/*
 * Locates the ascp executable and derives information from it: its version, its license XML and a
 * per-run port file path. The path is resolved lazily. A path set through setFasp2ScpPath wins;
 * otherwise a cached discovered path is used, and failing that the code searches PATH and then the
 * directories around the working directory. getFaspVersion, getLicenseReader and getPortFilePath
 * all resolve the path through getFasp2AscpPath. All state sits in static fields shared by every
 * caller, and the management port is a plain setter and getter.
 */
package com.valrinex.faspmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides static information about the class's execution environment.
 */
public final class Environment {
    private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);

    /**
     * The provided path comes only from setFasp2ScpPath. The discovered path caches the result of
     * a search once that search has succeeded.
     */
    private static String fasp2AscpPathProvided = null;
    private static String fasp2AscpPathDiscovered = null;
    /**
     * The empty string means the path has not been computed yet; getPortFilePath fills in this
     * field and then reuses it.
     */
    private static String portFilePath = "";

    /**
     * Stays zero until setManagementPort is called, and no range check is applied here.
     */
    private static int mgmtPort = 0;

    public static void setManagementPort(int port) {
        mgmtPort = port;
    }

    public static int getManagementPort() {
        return mgmtPort;
    }

    /**
     * An empty provided path counts as unset. After a failed search the cache holds "", so every
     * later call searches again, and the method returns null rather than "" when nothing is found.
     */
    public static String getFasp2AscpPath() {
        // Use the provided location first
        if (fasp2AscpPathProvided != null && fasp2AscpPathProvided.length() > 0) {
            return fasp2AscpPathProvided;
        }

        if (fasp2AscpPathDiscovered != null && fasp2AscpPathDiscovered.length() > 0) {
            return fasp2AscpPathDiscovered;
        }

        // Check internal defaults
        fasp2AscpPathDiscovered = findAscp();

        if (fasp2AscpPathDiscovered != null && fasp2AscpPathDiscovered.length() > 0) {
            return fasp2AscpPathDiscovered;
        }

        return null;
    }

    /**
     * The PATH entries are checked before the working-directory neighbourhood. The method returns
     * "" rather than null when both searches fail, and getFasp2AscpPath converts that to null.
     */
    private static String findAscp() {
        String ascpName = "ascp";
        if (Environment.isWindows()) {
            ascpName = ascpName + ".exe";
        }

        String ascpInPath = searchSysPath(ascpName);
        if (ascpInPath != null && ascpInPath.length() > 0) {
            fasp2AscpPathDiscovered = ascpInPath;
            return ascpInPath;
        }

        String currentDir = System.getProperty("user.dir");
        String ascpAroundHere = searchAround(currentDir, ascpName);
        if (ascpAroundHere != null && ascpAroundHere.length() > 0) {
            fasp2AscpPathDiscovered = ascpAroundHere;
            return ascpAroundHere;
        }

        return "";
    }

    private static String searchAround(String currentDir, String ascpName) {
        List<String> probablePathList = new ArrayList<>();

        // high preference for the current directory
        probablePathList.add(currentDir);

        // next highest preference for any subdirectory of current directory
        FileFilter dirOnlyFilter = new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        // A folder that cannot be listed adds no subdirectories, and the root has no parent.
        File dir = new File(currentDir);
        File[] subDirList = dir.listFiles(dirOnlyFilter);
        for (File f : subDirList != null ? subDirList : new File[0]) {
            probablePathList.add(f.getAbsolutePath());
        }

        File parentDir = dir.getParentFile();
        if (parentDir != null) {
            // next preference for parent dir
            probablePathList.add(dir.getParent());

            // next preference for any subdirectory of parent dir
            subDirList = parentDir.listFiles(dirOnlyFilter);
            for (File f : subDirList != null ? subDirList : new File[0]) {
                probablePathList.add(f.getAbsolutePath());
            }
        }

        Iterator<String> itr = probablePathList.iterator();
        while (itr.hasNext()) {
            String ascpPath = itr.next() + File.separator + ascpName;

            File fp = new File(ascpPath);
            // The first existing candidate wins and is returned in canonical form, with symbolic
            // links and ".." resolved. If canonicalisation fails, that candidate is logged and the
            // loop moves on to the next one.
            if (fp.exists()) {
                try {
                    return fp.getCanonicalPath(); // first one found is fine
                } catch (IOException e) {
                    LOGGER.info("Unable to use ascp found at: " + fp.getAbsolutePath());
                }
            }
        }

        return null;
    }

    private static String searchSysPath(String ascpName) {
        String sysPath = System.getenv("PATH");

        // Entries are split on the platform path separator, ":" on Unix-like systems and ";" on
        // Windows, and are checked in the order PATH lists them.
        String[] pathList = sysPath.split(File.pathSeparator);

        for (String path : pathList) {
            File f = new File(path + File.separator + ascpName);
            if (f.exists()) {
                try {
                    return f.getCanonicalPath(); // first one found is fine
                } catch (IOException e) {
                    LOGGER.info("Ignoring ascp found at: " + f.getPath());
                }
            }
        }

        return null;
    }

    /**
     * Builds a file name from the class of the main method, the user name and the current time in
     * milliseconds, giving for example com.example.App.<user>.<millis>.optport. A non-empty cached
     * value is returned unchanged, so the timestamp is fixed by the first successful call.
     */
    public static String getPortFilePath() {
        if (portFilePath != null && portFilePath.length() > 0)
            return portFilePath;

        StackTraceElement main = null;
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            StackTraceElement[] trace = entry.getValue();
            // The last element of a thread's trace is its outermost frame. The first thread whose
            // outermost method is named main supplies the class, and when several threads qualify,
            // the map's iteration order decides which one.
            if ((trace.length > 0) && ("main".equals(trace[trace.length - 1].getMethodName()))) {
                main = trace[trace.length - 1];
                break;
            }
        }
        // If no thread's outermost method is main, the calling thread's own outermost frame
        // supplies the class name instead.
        if (main == null) { // last resort
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            main = trace[trace.length - 1];
        }
        String mainClass = main.getClassName();

        String portFileName = mainClass + "." + System.getProperty("user.name") + "." + (new Date().getTime()) + ".optport";
        // The ascp path names the executable itself, so the first ".." reaches its directory and
        // the second reaches that directory's parent. For example, /usr/local/x/bin/ascp leads to
        // /usr/local/x/var/run/aspera/<name>.
        String tPath = Environment.getFasp2AscpPath() + File.separator + ".." + File.separator + ".." + File.separator + "var"
                + File.separator + "run" + File.separator + "aspera" + File.separator + portFileName;
        try {
            // Canonicalisation collapses the ".." segments into a plain absolute path.
            tPath = new File(tPath).getCanonicalPath();
        } catch (IOException e) {
            // When the path cannot be canonicalized, null is stored and returned, and the next call
            // tries again.
            tPath = null;
        }
        portFilePath = tPath;
        return portFilePath;
    }

    /**
     * @deprecated This method always returns true.
     *             {@link #setUnicodeSupportOn(boolean)} has been kept intentionally so that existing code continues working.
     *
     * @return true
     */
    @Deprecated
    public static boolean isUnicodeSupportOn() {
        return true;
    }

    /**
     * see {@link #isUnicodeSupportOn()}
     *
     * @param unicodeSupportOn does not matter
     */
    @Deprecated
    public static void setUnicodeSupportOn(boolean unicodeSupportOn) {
        LOGGER.warn("Unicode Support is now always enabled. Calling setUnicodeSupportOn has no effect anymore");
    }

    public static void setFasp2ScpPath(String fasp2ScpPath) {
        fasp2AscpPathProvided = fasp2ScpPath;
    }

    /**
     * Outputs various properties meant to aid in debugging the class.
     * <li>Fasp2 ascp location</li>
     * <li>Unicode support enabled/disabled</li>
     */
    static void logSettings() {

        StringBuilder builder = new StringBuilder();
        builder.append("Environment:").append(System.lineSeparator());

        // The first getFasp2AscpPath call may start the search, and the later calls here hit the
        // cache or the provided path.
        if (Environment.getFasp2AscpPath() != null && Environment.getFasp2AscpPath().length() > 0) {
            builder.append("scp path (fasp 2): ").append(Environment.getFasp2AscpPath()).append(System.lineSeparator());
        }

        builder.append("unicode: ").append((Environment.isUnicodeSupportOn() ? "on" : "off")).append(System.lineSeparator());

        LOGGER.debug(builder.toString());
    }

    private Environment() {
    }

    /**
     * Runs ascp with "-A", reads its standard output line by line and returns whatever follows
     * "ascp version " on the first line that contains the prefix. For example, a line "ascp
     * version X.Y" yields "X.Y". The method returns "Unknown" when the process cannot start and ""
     * when no line matches, and it throws InitializationException when no ascp path resolves.
     */
    public static String getFaspVersion() throws InitializationException {
        String ascpPath = getFasp2AscpPath();
        if (ascpPath == null || ascpPath.length() == 0) {
            throw new InitializationException("ascp binary not found");
        }

        String[] processArgs = new String[] { ascpPath, AscpOption.Version.getOpt() };
        Process proc = null;
        try {
            proc = new ProcessBuilder(processArgs)
                .start();
        } catch (IOException e) {
            return "Unknown";
        }

        InputStreamReader isr = new InputStreamReader(proc.getInputStream());
        BufferedReader br = new BufferedReader(isr);
        String line, ascpVer = "";
        final String prefix = "ascp version ";
        try {
            while ((line = br.readLine()) != null) {
                if (line.toLowerCase().contains(prefix)) {
                    ascpVer += line.substring(line.indexOf(prefix) + prefix.length());
                    break;
                }
            }
        } catch (IOException e) {
            throw new InitializationException("Failed parsing ascp output", e);
        }

        try {
            br.close();
        } catch (IOException e) {
            // Do nothing
        }

        return ascpVer;
    }

    /**
     * Starts ascp with "-DD -A" and discards every character before the first '<', then pushes
     * that '<' back so the returned reader begins at the XML. The caller reads the rest of the
     * output from this reader. If the stream ends before any '<' appears, IllegalStateException is
     * thrown.
     */
    protected static Reader getLicenseReader() throws IOException {
        String ascpPath = getFasp2AscpPath();
        if (ascpPath == null || ascpPath.length() == 0) {
            throw new IllegalStateException("ascp binary not found");
        }

        String[] processArgs = new String[] { ascpPath, AscpOption.Debug2.getOpt(), AscpOption.Version.getOpt() };
        Process process = new ProcessBuilder(processArgs).start();
        InputStreamReader isr = new InputStreamReader(process.getInputStream());

        // The default pushback buffer holds one character, which is enough to put back the single
        // '<'.
        PushbackReader pbr = new PushbackReader(isr);

        int c;
        boolean foundLicense = false;
        while ((c = pbr.read()) != -1) {
            // Skip output before licence starts with "<" i.e. xml
            if (c == '<') {
                pbr.unread(c);
                foundLicense = true;
                break;
            }
        }
        if (!foundLicense) {
            throw new IllegalStateException("License not found");
        }

        return pbr;
    }

    /**
     * Copies the reader into a string one character at a time until the end of the stream. Any
     * failure, including the IllegalStateException from getLicenseReader, is rethrown wrapped in a
     * RuntimeException.
     */
    public static String getRawLicense() {
        try {
            Reader reader = Environment.getLicenseReader();
            StringWriter writer = new StringWriter();

            int c;
            while ((c = reader.read()) != -1) {
                writer.write(c);
            }

            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unmarshals the XML from the reader into a License object through JAXB, building a new
     * context on each call. Parse and process failures surface wrapped in a RuntimeException.
     */
    public static License getLicense() {
        try {
            Reader reader = Environment.getLicenseReader();
            JAXBContext jaxbContext = JAXBContext.newInstance(License.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            License license = (License) jaxbUnmarshaller.unmarshal(reader);

            return license;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static boolean isWindows() {
        // A missing os.name counts as not Windows. Otherwise the check is a case-insensitive
        // search for "win" anywhere in the name.
        if (System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().contains("win")) {
            return true;
        }

        return false;
    }
}
