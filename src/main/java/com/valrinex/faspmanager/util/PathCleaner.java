package com.valrinex.faspmanager.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous File Clean-up
 */
public class PathCleaner extends Thread {

  /**
   * run() sets RUNNING unless terminate() came first, terminate() sets TERMINATING, and run() sets
   * TERMINATED as it exits.
   */
  public enum State {NOT_STARTED,RUNNING,TERMINATING,TERMINATED};
  public static long DEFAULT_CLEANER_PERIOD = 10000;

  private static final Logger LOGGER = LoggerFactory.getLogger(PathCleaner.class);

  private List<Path> pathsToDelete = new ArrayList<Path>();
  private State state = State.NOT_STARTED;
  private Integer lock = 0;
  /**
   * Daemon timer, so it alone does not keep the JVM running.
   */
  private Timer pathCleanerTimer = new Timer("PathCleanerTimer", true);
  private long timerPeriod = DEFAULT_CLEANER_PERIOD;

  /**
   * Only wakes the cleaner thread each period; the deletions themselves run on the cleaner thread,
   * not on the timer thread.
   */
  class FileDeletionTimerTask extends TimerTask {

    public void run() {
      synchronized(lock) {
        try {
          //will schedule the deletion process
          lock.notifyAll();
        } catch (Exception e) {
          LOGGER.error("PathCleaner timer failed to notify about new job", e);
        }
      }	  
    }
  }

  public PathCleaner() {
    super("aspera.util.PathCleaner");
  }

  /**
   * Path Cleaner 
   * @param deletionPeriod deletion period
   */
  public PathCleaner(long deletionPeriod) {
    super("aspera.util.PathCleaner");
    // Milliseconds between deletion attempts; the first attempt comes 1000 ms after the thread
    // starts.
    this.timerPeriod = deletionPeriod;
  }

  public void terminate() {
    synchronized (lock) {
      // TERMINATED is never undone; the notify wakes run() so it leaves its loop after one last
      // deletion pass.
      if(state != State.TERMINATED)
        state = State.TERMINATING;
      try { lock.notifyAll(); }
      catch(Exception e) {
        LOGGER.error("PathCleaner failed to notify about termination", e);
      }
    }
  }

  /**
   * Adds file path
   * 
   * @param path file path
   */
  public void addPath(Path path) {
    if(path!=null) {
      synchronized(lock) {
        // Paths are still accepted while TERMINATING, and they get that last deletion pass if they
        // arrive before it runs.
        if(state != State.TERMINATED) 
          pathsToDelete.add(path);
        else {
          LOGGER.warn("PathCleaner is terminated. Will not clean path ["+path+"].");
        }
      }
    }
  }

  /**
   * Adds file paths
   * 
   * @param paths file paths
   */
  public void addPath(Path[] paths) {
    synchronized(lock) {
      if(state != State.TERMINATED) {
        for(Path path:paths)
          pathsToDelete.add(path);
      }else {
        LOGGER.warn("PathCleaner is terminated. Will not clean the paths.");
      }
    }
  }
  
  /**
   * Returns current state of the cleaner thread.
   * 
   * @return State
   */
  public State state() {
    return state;
  }

  /**
   * Periodically tries to delete the pending paths until the cleaner is terminated.
   */
  @Override
  public void run() {
    LOGGER.debug("Starting PathCleaner");
    FileDeletionTimerTask task = new FileDeletionTimerTask();
    pathCleanerTimer.schedule(task, 1000, timerPeriod);
    synchronized (lock) {
      // terminate() may already have run: only a cleaner not yet started becomes RUNNING.
      if (state == State.NOT_STARTED)
        state = State.RUNNING;
    }
    while (State.RUNNING.equals(state)) {
      synchronized(lock) {
        try {
          lock.wait();
        } catch (Exception e) {
          LOGGER.error("PathCleaner failed to wait for new jobs. Next run.", e);
        }
        // Runs after every wake-up, including the one from terminate(), so queued paths get a
        // final attempt before the thread stops.
        tryDeleteFiles();
      }
    }
    pathCleanerTimer.cancel();
    LOGGER.debug("Stopped PathCleaner [pending paths count="+pathsToDelete.size()+"]");
    state = State.TERMINATED;
  }

  private void tryDeleteFiles() {
    Iterator<Path> iter = pathsToDelete.iterator();
    while (iter.hasNext()) {
      Path path = iter.next();
      try {
        // A path that no longer exists counts as done and is dropped; only an IOException keeps it
        // queued for the next period.
        Files.deleteIfExists(path);
        iter.remove();
        LOGGER.trace("Successfully deleted path ["+path+"]");
      } catch (IOException e) {
        LOGGER.warn("PathCleaner failed to delete path ["+path+"]. Will schedule for next run: {}", e.getMessage());
      }
    }
  }
}
