package com.valrinex.faspmanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the directives for sending or receiving a set of files.
 */
public class FileTransferLocation implements Serializable {
    private static final long serialVersionUID = -3482280078030106412L;
    private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferLocation.class);
    /**
     * Starts in pair mode; one call to the single-path addPath switches the whole location to
     * file-list mode, including pairs added earlier.
     */
    private boolean _isValidPairs = true;
    private String _tempFile = null;


    /**
     * getPaths returns this live Vector, so callers see and can change its contents.
     */
    Vector<PathPair> paths = new Vector<>();


    /**
     * Adds a new file transfer location. Once called, the paths are passed as a plain file list instead of
     * source-destination pairs.
     * 
     * @param inPath The file to be transferred.
     * @throws ValidationException if inPath is an invalid file location.
     */
    public void addPath(String inPath) throws ValidationException {
        paths.add(new PathPair(inPath));
        _isValidPairs = false;
    }


    /**
     * Adds a new file transfer source-destination pairing.
     * 
     * @param inSrc The source of the file transfer.
     * @param inDst The destination of the file transfer.
     * @throws ValidationException if inSrc and/or inDst is an invalid file location.
     */
    public void addPath(String inSrc, String inDst) throws ValidationException {
        paths.add(new PathPair(inSrc, inDst));
    }


    /**
     * Adds a new file transfer source-destination pairing.
     * 
     * @param inPair A source-destination pair for the file transfer; ignored if null.
     */
    void addPath(PathPair inPair) {
        if (inPair != null) {
            paths.add(inPair);
        }
    }


    /**
     * Removes all source and destination pairings previously added by invocations of the {@link #addPath} method.
     */
    public void clear() {
        paths.clear();
    }


    /**
     * Returns "" when no path has been added, never null for an empty list.
     */
    String getFirstPath() {
        String firstPath = "";
        if (paths.size() > 0 && paths.get(0) != null) {
            firstPath = paths.get(0).getSrc();
        }
        return firstPath;
    }


    List<PathPair> getPaths() {
        return paths;
    }


    /**
     * Writes the list file before checking for paths, so a file is created even when the list is
     * empty, but no parameter points to it then.
     */
    List<AscpParameter> buildCommandLineParams() {
        createTempPairFile();
        List<AscpParameter> params = new ArrayList<>();

        if (paths.size() > 0) {
            if (_isValidPairs) {
                params.add(new AscpParameter(AscpOption.FilePairList, _tempFile));
            } else {
                params.add(new AscpParameter(AscpOption.FileList, _tempFile));
            }
        }
        return params;
    }


    Path[] getCleanablePaths() {
        if (_tempFile != null) {
            return new Path[] {Paths.get(_tempFile)};
        }
        return new Path[0];
    }


    /**
     * Pair mode writes source and destination on alternate lines: two pairs give four lines (src1,
     * dst1, src2, dst2). File-list mode writes one source per line. A list that cannot be written
     * throws UncheckedIOException, so that no parameter points to it.
     */
    private void createTempPairFile() {
        try {
            File tempFile = File.createTempFile("faspManagerFileList", ".tmp");
            _tempFile = tempFile.getAbsolutePath();
            // The file is also deleted when the JVM exits; getCleanablePaths lets callers remove
            // it sooner.
            tempFile.deleteOnExit();

            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
                    BufferedWriter buffWriter = new BufferedWriter(writer)) {
                for (PathPair pair : paths) {
                    buffWriter.write(pair.getSrc());
                    buffWriter.write(System.lineSeparator());

                    if (_isValidPairs) {
                        buffWriter.write(pair.getDest());
                        buffWriter.write(System.lineSeparator());
                    }
                }
                buffWriter.flush();
                buffWriter.close();
                writer.close();
            }
            LOGGER.debug("Temp file created. Path: " + _tempFile);
        } catch (IOException e) {
            LOGGER.error("Temp file creation error: " + e.getMessage());
            throw new UncheckedIOException(e);
        }
    }
}
