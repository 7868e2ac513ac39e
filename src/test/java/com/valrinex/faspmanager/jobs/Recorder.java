package com.valrinex.faspmanager.jobs;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.valrinex.faspmanager.FileInfo;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferListener;

/** Records the events of the transfers it listens to, and waits for them. */
public class Recorder implements TransferListener {
	public final List<TransferEvent> events = Collections.synchronizedList(new ArrayList<TransferEvent>());
	public final List<FileInfo> files = Collections.synchronizedList(new ArrayList<FileInfo>());
	/** The last stats of each session, by session id. */
	public final Map<String, SessionStats> sessions = new ConcurrentHashMap<>();
	public volatile SessionStats stats;

	@Override
	public void fileSessionEvent(TransferEvent type, SessionStats status, FileInfo file) {
		events.add(type);
		files.add(file);
		sessions.put(status.getId(), status);
		stats = status;
	}

	int count(TransferEvent... types) {
		int n = 0;
		synchronized (events) {
			for (TransferEvent e : events) {
				for (TransferEvent t : types) {
					n += e == t ? 1 : 0;
				}
			}
		}
		return n;
	}

	/** Waits until the events of these types number at least n, and returns the last stats. */
	public SessionStats await(int n, TransferEvent... types) throws InterruptedException {
		for (int i = 0; i < 1500 && count(types) < n; i++) {
			Thread.sleep(20);
		}
		if (count(types) < n) {
			fail("waited for " + n + " of " + java.util.Arrays.toString(types) + ", got " + events);
		}
		return stats;
	}

	public SessionStats awaitStart() throws InterruptedException {
		return await(1, TransferEvent.SESSION_START);
	}

	public SessionStats awaitEnd() throws InterruptedException {
		return await(1, TransferEvent.SESSION_STOP, TransferEvent.SESSION_ERROR);
	}
}
