/*
 * Tests the FaspManager singleton's start-up and two transfers that ascp runs against localhost.
 * The first test tears the singleton down and changes the management port through Environment,
 * then sets the port back to 0 when done. The other tests take the singleton as it is. They learn
 * each session's outcome through a Recorder listener.
 */
package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.valrinex.faspmanager.jobs.Recorder;

/** The manager's rules, with the ascp stand-in. */
class FaspManagerTest {
	@TempDir
	Path dir;

	@Test
	void failedStartIsTriedAgain() throws Exception {
		// Dropping the current singleton makes the next getSingleton call start a new manager on
		// the port set below.
		FaspManager.destroy();
		// While this socket stays bound its port is busy, so the manager's attempt to bind it must
		// fail with InitializationException.
		try (ServerSocket taken = new ServerSocket(0)) {
			Environment.setManagementPort(taken.getLocalPort());
			assertThrows(InitializationException.class, FaspManager::getSingleton);
		}
		// The socket is closed by now, so this call shows that a failed start leaves no broken
		// singleton behind and the next call starts afresh.
		try {
			assertTrue(FaspManager.getSingleton().isRunning());
		} finally {
			// Port 0 lets later managers bind any free port, which the other tests rely on.
			Environment.setManagementPort(0);
		}
	}

	@Test
	void messageLargerThanTheReadBuffer() throws Exception {
		XferParams params = new XferParams();
		params.tags = new JsonObject();
		// A 10000-character tag makes each message that carries the tags bigger than the manager's
		// read buffer, so such a message has to be assembled over several reads.
		params.tags.addProperty("large", StringUtils.repeat("x", 10000));
		LocalLocation source = new LocalLocation();
		source.addPath(Files.write(dir.resolve("a"), new byte[10]).toString());
		RemoteLocation destination = remote();
		destination.addPath(dir.resolve("out").toString());
		Recorder recorder = new Recorder();
		// With a listener given, startTransfer returns at once, and awaitEnd blocks until the
		// Recorder sees the session end.
		FaspManager.getSingleton().startTransfer(new TransferOrder(source, destination, params), recorder);
		SessionStats stats = recorder.awaitEnd();
		assertEquals(SessionState.FINISHED, stats.getState(), stats.getErrorDescription());
		// The tag must come back whole in the final stats, and the 10-byte file must arrive
		// complete.
		assertEquals(10000, stats.getTags().get("large").getAsString().length());
		assertEquals(10, Files.size(dir.resolve("out/a")));
	}

	@Test
	void sharedCookieOutlivesTheFirstSessionToEnd() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		XferParams params = new XferParams();
		// Both sessions are started from the same persistent order, so they carry the same cookie.
		params.persist = true;
		params.cookie = "shared";
		TransferOrder order = new TransferOrder(new LocalLocation(), remote(), params);
		Recorder first = new Recorder(), second = new Recorder();
		String ending = fm.startTransfer(order, first), running = fm.startTransfer(order, second);
		first.awaitStart();
		second.awaitStart();
		// Only the first session is locked and allowed to end. The cookie lookup must then find
		// the session that is still running, not the one that ended.
		fm.lockPersistentSession(ending);
		first.awaitEnd();
		assertEquals(running, fm.getSessionStatsByCookie("shared").getId());
		// Locking the second session as well lets it end, so the test leaves no session running.
		fm.lockPersistentSession(running);
		second.awaitEnd();
	}

	static RemoteLocation remote() {
		return new RemoteLocation("localhost", "tester", "secret");
	}
}
