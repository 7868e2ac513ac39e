package com.valrinex.faspmanager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.exec.ExecuteStreamHandler;

/**
 * ExecuteStreamHandler that records the standard error and standard output
 * of the process being run and allows them to be captured.
 */
public class ErrorStreamHandler implements ExecuteStreamHandler {

    private InputStream stderr;
    private InputStream stdout;
    private Thread readOutputThread;
    private Thread readErrorThread;

    /**
     * Records the standard error output from the process.
     */
    StringBuilder errorOutput = new StringBuilder();

    /**
     * Records the standard output from the process.
     */
    StringBuilder standardOutput = new StringBuilder();

    public String getErrorOutput() {
        return this.errorOutput.toString();
    }
    
    public String getStandardOutput() {
        return this.standardOutput.toString();
    }

    /** @see org.apache.commons.exec.ExecuteStreamHandler#setProcessInputStream(java.io.OutputStream) */
    public void setProcessInputStream(OutputStream os) throws IOException {

    }

    /** @see org.apache.commons.exec.ExecuteStreamHandler#setProcessErrorStream(java.io.InputStream) */
    public void setProcessErrorStream(InputStream is) throws IOException {
        this.stderr = is;
    }

    /** @see org.apache.commons.exec.ExecuteStreamHandler#setProcessOutputStream(java.io.InputStream) */
    public void setProcessOutputStream(InputStream is) throws IOException {
        this.stdout = is;
    }
        
    /** @see org.apache.commons.exec.ExecuteStreamHandler#start() */
    public void start() {
        // Fresh buffers on every start, so output from an earlier run is discarded; the getters
        // return whatever has been appended so far.
        errorOutput = new StringBuilder();
        standardOutput = new StringBuilder();
        
        // stderr and stdout each get their own reader thread, so a process filling one pipe is not
        // stalled while the other is being read.
        readErrorThread = new Thread(new Runnable() {
            // Built when the Runnable is constructed, so setProcessErrorStream must already have
            // been called before start().
            BufferedReader errReader = new BufferedReader(new InputStreamReader(stderr));
            
            public void run() {
                String nextLine;
                try {
                    while((nextLine = errReader.readLine()) != null) {
                        // The stdout reader may append a stack trace to the same buffer.
                        synchronized(ErrorStreamHandler.this) {
                            errorOutput.append(nextLine);
                            errorOutput.append(System.getProperty("line.separator"));
                        }
                    }
                }catch(IOException e) {
                    // A read failure ends this loop, and its stack trace goes into the error
                    // output instead of escaping the thread.
                    appendStackTraceToErrorOutput(e);
                }
            }   
        });
        readErrorThread.start();
        readOutputThread = new Thread(new Runnable() {
            // Built at construction as well, so setProcessOutputStream must already have been
            // called before start().
            BufferedReader outReader = new BufferedReader(new InputStreamReader(stdout));
                
            public void run() {
                String nextLine;
                try {
                    while((nextLine = outReader.readLine()) != null) {
                        standardOutput.append(nextLine);
                        standardOutput.append(System.getProperty("line.separator"));
                    }
                } catch (IOException e) {
                    // Failures on stdout are also recorded in the error output, not in the
                    // standard output.
                    appendStackTraceToErrorOutput(e);
                }
            }   
        });
        readOutputThread.start();
    }

    /** @see org.apache.commons.exec.ExecuteStreamHandler#stop() */
    public void stop() {
        // The reader threads read both streams to their end first: a second reader on the same
        // stream would take lines from them.
        try {
            readErrorThread.join();
            readOutputThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        //pump the process one last time
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(stderr));
        BufferedReader outputReader = new BufferedReader(new InputStreamReader(stdout));
        String nextLine;
        // Reads stderr to its end first, then stdout; lines appended here get no line separator.
        try {
            while((nextLine = errorReader.readLine()) != null) {
                errorOutput.append(nextLine);
            }
            while((nextLine = outputReader.readLine()) != null) {
                standardOutput.append(nextLine);
            }
        } catch(IOException e) {
        }
        // With both streams dropped, a later start() needs them set again first.
        this.stdout = null;
        this.stderr = null;
    }
    
    /**
     * Appends the stack trace of the specified exception to the error output.
     * @param e Exception that gets turned into a stack trace.
     */
    public void appendStackTraceToErrorOutput(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String errorText = sw.toString();
        synchronized(this){
            errorOutput.append(errorText);
        }
    }


}
