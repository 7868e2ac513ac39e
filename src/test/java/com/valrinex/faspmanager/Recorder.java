package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records the events of the transfers it listens to, and waits for them. */
class Recorder implements TransferListener {
	final List<TransferEvent> events = Collections.synchronizedList(new ArrayList<TransferEvent>());
	final List<FileInfo> files = Collections.synchronizedList(new ArrayList<FileInfo>());
	volatile SessionStats stats;
	private final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch ended = new CountDownLatch(1);

	@Override
	public void fileSessionEvent(TransferEvent type, SessionStats status, FileInfo file) {
		events.add(type);
		files.add(file);
		stats = status;
		if (type == TransferEvent.SESSION_START) {
			started.countDown();
		}
		if (type == TransferEvent.SESSION_STOP || type == TransferEvent.SESSION_ERROR) {
			ended.countDown();
		}
	}

	SessionStats awaitStart() throws InterruptedException {
		assertTrue(started.await(30, TimeUnit.SECONDS), "no SESSION_START: " + events);
		return stats;
	}

	SessionStats awaitEnd() throws InterruptedException {
		assertTrue(ended.await(30, TimeUnit.SECONDS), "no end of session: " + events);
		return stats;
	}
}
