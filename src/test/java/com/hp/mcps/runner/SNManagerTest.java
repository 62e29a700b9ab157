package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sequence numbers behind every event ID. */
public class SNManagerTest {

	@Test
	public void countersArePerNameAndRebuiltFromTheHistory() throws Exception {
		Sandbox s = new Sandbox();
		s.run("Install");
		s.run("TestEvent");
		s.inProcess();
		SetProperties.setProperties();
		SNManager sn = SNManager.getInstance();
		assertEquals(0, sn.getSequenceNumber("lan0Network"));
		assertEquals(1, sn.getSequenceNumber("lan0Network"));
		assertEquals(0, sn.getSequenceNumber("pkg1SGP"));
		assertEquals(2, sn.getSequenceNumber(""));
		// an unreadable counter is deleted and rebuilt from the last ID in the history
		Sandbox.write(s.file("RunnerSeqNumFile"), "not a counter");
		assertEquals(2, sn.getSequenceNumber(""));
		assertEquals(3, sn.getSequenceNumber(""));
		assertTrue(Sandbox.read(s.file("RunnerErrorFile")).contains("Error reading SN file"));
	}
}
