/*
 * Builds a runner that looks healthy (a kernel file, Install and Up events, and a fresh timestamp)
 * and runs HealthCheck to check its report lines, its overall verdict and whether it sends a Test
 * event. verdicts() reuses one sandbox, so each step inherits the state left by the step before.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The health report, its verdicts, and the Test event it sends. */
public class HealthCheckTest {

	/** A runner that has run: listings, change file, kernel and a fresh timestamp. */
	static Sandbox healthy() throws Exception {
		Sandbox s = SubmitTest.sending();
		// The kernel path points into the sandbox's host folder, so this file satisfies the kernel
		// check.
		Sandbox.write(new File(s.dir, "host/vmunix"), "kernel");
		s.run("Install");
		s.run("UpEvent");
		// The timestamp is current, so the runner looks alive.
		AvailabilityTest.timestamp(s, System.currentTimeMillis());
		return s;
	}

	@Test
	public void healthyRunnerIsOkAndSendsATestEvent() throws Exception {
		Sandbox s = healthy();
		String out = s.run("HealthCheck").out;
		assertTrue(out, out.contains("Chorus Client.....................STATUS: PRESENT\n"));
		assertTrue(out, out.contains("Health Event......................STATUS: SENT\n"));
		assertTrue(out, out.endsWith("Runner Overall Health is: OK\n"));
		assertEquals("Test", s.events().get(s.events().size() - 1));
		assertTrue(s.file("RunnerHealthOKFile").exists());
		assertEquals(2, s.outbox.list((d, n) -> n.endsWith(".zip")).length);
	}

	@Test
	public void verdicts() throws Exception {
		Sandbox s = healthy();
		// A caller status of 1 with a message gives WARNING and echoes the message.
		String warning = s.run("HealthCheck", "1", "from the caller").out;
		assertTrue(warning, warning.contains("from the caller\n"));
		assertTrue(warning, warning.endsWith("*Runner Overall Health is: WARNING\n"));
		// Status 7 gives UNKNOWN.
		assertTrue(s.run("HealthCheck", "7", "x").out.endsWith("*Runner Overall Health is: UNKNOWN\n"));
		assertEquals(1, s.run("HealthCheck", "1").code);
		// The planned-downtime marker is flagged as a problem and turns the verdict to FAILING.
		new newFile().create(s.get("RunnerPlannedDowntimeFile"));
		String out = s.run("HealthCheck").out;
		assertTrue(out, out.contains("*RunnerPlannedDowntimeFile........STATUS: PRESENT - PROBLEM FOUND!\n"));
		assertTrue(out, out.contains("*Runner Overall Health is: FAILING\n"));
		// without the ISEE client no Test event is sent
		s.set("RunnerSubmitScriptDir=" + s.dir);
		int events = s.events().size();
		out = s.run("HealthCheck").out;
		assertTrue(out, out.contains("Chorus Client.....................STATUS: ABSENT\n"));
		assertEquals(events, s.events().size());
	}
}
