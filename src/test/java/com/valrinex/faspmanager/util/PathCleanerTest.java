/*
 * Checks that a PathCleaner terminated before it starts still ends: after start and a join of up
 * to five seconds it is dead and state() reports TERMINATED.
 */
package com.valrinex.faspmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The cleaner thread's states. */
class PathCleanerTest {

	@Test
	void terminateBeforeRunStopsTheThread() throws Exception {
		PathCleaner cleaner = new PathCleaner(100);
		cleaner.terminate();
		cleaner.start();
		cleaner.join(5000);
		assertFalse(cleaner.isAlive());
		assertEquals(PathCleaner.State.TERMINATED, cleaner.state());
	}
}
