/*
 * Checks the guard that holds or stops events when too many come within a period. The sandbox
 * comes from SubmitTest.sending(), so each event that is sent lands as a zip file in the outbox.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The event storm guard. */
public class EventThresholdTest {

	@Test
	public void stormIsBufferedThenStopsTheRunner() throws Exception {
		Sandbox s = SubmitTest.sending();
		s.set("RunnerEventThresholdBuffer=2", "RunnerEventThresholdStop=3");
		assertEquals(0, s.run("TestEvent").code);
		assertEquals(0, s.run("TestEvent").code);
		// the second event is kept in the collect file, not sent
		assertEquals(1, s.outbox.list((d, n) -> n.endsWith(".zip")).length);
		// The third event reaches RunnerEventThresholdStop, so TestEvent exits with 1 and writes
		// the reason file.
		assertEquals(1, s.run("TestEvent").code);
		assertTrue(Sandbox.read(s.file("RunnerMonitorReasonFile")).startsWith("3 events have been sent since"));
		assertEquals(java.util.Arrays.asList(0L, 0L, 1L, 2L), SubmitTest.ids(s.file("RunnerCollectFile")));
	}

	@Test
	public void eventsOlderThanThePeriodDoNotCount() throws Exception {
		Sandbox s = SubmitTest.sending();
		// With a period of 0, earlier events fall outside the window and never count, so all three
		// are sent.
		s.set("RunnerEventThresholdBuffer=2", "RunnerEventThresholdStop=3", "RunnerEventThresholdPeriod=0");
		for (int i = 0; i < 3; i++)
			assertEquals(0, s.run("TestEvent").code);
		assertEquals(3, s.outbox.list((d, n) -> n.endsWith(".zip")).length);
	}
}
