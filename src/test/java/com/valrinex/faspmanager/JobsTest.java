package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of JOBS.md, through FaspManager as an application calls it. */
class JobsTest {
	@TempDir
	Path dir;

	static RemoteLocation remote() {
		return new RemoteLocation("localhost", "tester", "secret");
	}

	Path file(String name, String content) throws Exception {
		Path path = dir.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.write(path, content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void uploadFiles() throws Exception {
		Path a = file("src/a.txt", "alpha"), b = file("src/b.txt", "bravo!");
		Path out = dir.resolve("out");
		LocalLocation source = new LocalLocation();
		source.addPath(a.toString());
		source.addPath(b.toString());
		RemoteLocation destination = remote();
		destination.addPath(out.toString());
		Recorder recorder = new Recorder();
		FaspManager.getSingleton().startTransfer(new TransferOrder(source, destination, new XferParams()), recorder);
		SessionStats stats = recorder.awaitEnd();

		assertEquals(SessionState.FINISHED, stats.getState(), stats.getErrorDescription());
		assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(out.resolve("a.txt")));
		assertArrayEquals(Files.readAllBytes(b), Files.readAllBytes(out.resolve("b.txt")));
		assertTrue(recorder.events.containsAll(java.util.Arrays.asList(TransferEvent.SESSION_START,
				TransferEvent.FILE_START, TransferEvent.PROGRESS, TransferEvent.FILE_STOP, TransferEvent.SESSION_STOP)),
				recorder.events.toString());
		assertEquals(2, stats.getFilesComplete());
		assertEquals(11, stats.getTotalTransferredBytes());
	}
}
