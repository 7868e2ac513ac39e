/*
 * Tests a transfer session's failure paths, with ascp replaced by a shell script written into the
 * test's temporary folder. Each test points Environment at its script, and restoreAscp sets that
 * path back to null after every test. awaitCleaned polls until a session has left the manager's
 * session list and the file-list paths of the given orders are gone from disk.
 */
package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valrinex.faspmanager.jobs.Recorder;

/** The session's failure paths, with an ascp that never connects. */
class SessionTest {
	@TempDir
	Path dir;

	@AfterEach
	void restoreAscp() {
		Environment.setFasp2ScpPath(null);
	}

	/** Uses a shell script in place of ascp. */
	void ascp(String script) throws Exception {
		// The script gets a shebang line and owner-only read, write and execute permission, so it
		// can be launched in place of ascp.
		Path ascp = Files.write(dir.resolve("ascp"), ("#!/bin/sh\n" + script + "\n").getBytes());
		Files.setPosixFilePermissions(ascp, PosixFilePermissions.fromString("rwx------"));
		Environment.setFasp2ScpPath(ascp.toString());
	}

	static TransferOrder order() throws Exception {
		LocalLocation source = new LocalLocation();
		source.addPath("/a");
		// Each call builds a fresh order with one source path, so each order has its own cleanable
		// file list.
		return new TransferOrder(source, new RemoteLocation("h", "u", "p"), new XferParams());
	}

	@Test
	void ascpFailsBeforeReporting() throws Exception {
		// The script writes 100000 numbered lines and a message to standard error, then exits 1
		// without ever connecting. The test expects all of that output, in order, in the error
		// description, not just its tail.
		ascp("seq 100000 >&2; echo 'cannot reach the server' >&2; exit 1");
		Recorder recorder = new Recorder();
		// The second order is made here but never launched, and its cleanable paths must still end
		// up removed.
		TransferOrder order = order(), unlaunched = order();
		String id = FaspManager.getSingleton().startTransfer(order, recorder);
		SessionStats stats = recorder.awaitEnd();
		assertEquals(SessionState.FAILED, stats.getState());
		// ascp's error output, every line of it, in order.
		String lines = IntStream.rangeClosed(1, 100000).mapToObj(Integer::toString).collect(Collectors.joining("\n"));
		assertTrue(stats.getErrorDescription().equals(lines + "\ncannot reach the server"),
				"error output of " + stats.getErrorDescription().length() + " characters");
		// SESSION_ERROR comes first: no other event reaches the Recorder before the failure.
		assertEquals(TransferEvent.SESSION_ERROR, recorder.events.get(0));

		// With a path that has no file behind it, startTransfer throws LaunchException straight
		// away, and the unchanged session count shows that no session was kept.
		Environment.setFasp2ScpPath(dir.resolve("no-such-ascp").toString());
		int sessions = FaspManager.getSingleton().getSessionIDList().size();
		assertThrows(LaunchException.class, () -> FaspManager.getSingleton().startTransfer(unlaunched));
		assertEquals(sessions, FaspManager.getSingleton().getSessionIDList().size());
		awaitCleaned(id, order, unlaunched);
	}

	/** Waits until the session has left the manager and the orders' list files are deleted. */
	static void awaitCleaned(String id, TransferOrder... orders) throws Exception {
		List<Path> lists = new ArrayList<>();
		for (TransferOrder order : orders) {
			lists.addAll(Arrays.asList(order.getSource().getCleanablePaths()));
		}
		// Polls up to 300 times at 50 ms, about 15 seconds, and stops as soon as every list file
		// is gone and the id is off the list.
		for (int i = 0; i < 300 && (lists.stream().anyMatch(Files::exists)
				|| FaspManager.getSingleton().getSessionIDList().contains(id)); i++) {
			Thread.sleep(50);
		}
		assertFalse(FaspManager.getSingleton().getSessionIDList().contains(id));
		// Each order must contribute one cleanable path, so the check below cannot pass over an
		// empty list.
		assertEquals(orders.length, lists.size());
		assertFalse(lists.stream().anyMatch(Files::exists));
	}

	@Test
	void controlCallsBeforeAscpConnects() throws Exception {
		// The process stays alive for 20 seconds but never reports to the manager, so the session
		// stays unconnected while the calls below run.
		ascp("exec sleep 20");
		FaspManager fm = FaspManager.getSingleton();
		Recorder recorder = new Recorder();
		TransferOrder order = order();
		String id = fm.startTransfer(order, recorder);
		// Stopping the transfer and changing its rate both throw ControlException here, and the
		// policy stays at its default of FAIR.
		assertThrows(ControlException.class, () -> fm.stopTransfer(id));
		assertThrows(ControlException.class, () -> fm.setRate(id, 10, 1, Policy.LOW));
		assertEquals(Policy.FAIR, fm.getSessionStats(id).getPolicy());
		// Locking the session and adding a source, whether by path or by stream, are refused with
		// InvalidOperationException.
		assertThrows(InvalidOperationException.class, () -> fm.lockPersistentSession(id));
		assertThrows(InvalidOperationException.class, () -> fm.addSource(id, "/a", "a"));
		assertThrows(InvalidOperationException.class, () -> fm.addSource(id, new ByteArrayInputStream(new byte[1]), "a"));
		assertThrows(SessionNotFoundException.class, () -> fm.cancelTransfer("unknown"));
		// Cancelling does work before ascp connects, and the session ends as CANCELLED.
		fm.cancelTransfer(id);
		assertEquals(SessionState.CANCELLED, recorder.awaitEnd().getState());
		awaitCleaned(id, order);
	}
}
