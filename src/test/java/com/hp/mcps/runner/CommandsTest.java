/*
 * Runs the one-shot commands through bin/runner in a Sandbox and checks the events they add to the
 * history, their IDs and offsets, and what they print. All runs in a test share one installed
 * value pair file, so IDs and files carry over from one run to the next. The offset test instead
 * builds a TestEvent in this JVM after changing the default time zone.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The commands that log an event, reset the IDs, print runner.conf or a line. */
public class CommandsTest {

	@Test
	public void eventCommandsLogTheirEvents() throws Exception {
		Sandbox s = new Sandbox();
		for (String cls : new String[] { "Install", "Upgrade", "TestEvent", "Collection", "Remove" })
			assertEquals(cls, 0, s.run(cls).code);
		assertEquals(0, s.run("ClockChange", "5000").code);
		// TestEvent logs the type Test.
		assertEquals(Arrays.asList("Install", "Upgrade", "Test", "Collection", "Remove", "ClockChange"), s.events());
		// Collection takes ID -1 and is kept out of the collect file.
		assertTrue(s.event("Collection").contains("<ID>-1</ID>"));
		assertFalse(Sandbox.read(s.file("RunnerCollectFile")).contains("Collection"));
		// Collection uses no sequence number, so Install, Upgrade, Test and Remove take 0 to 3 and
		// ClockChange gets 4.
		assertTrue(s.event("ClockChange").contains("<ID>4</ID>"));
		assertTrue(s.event("ClockChange").contains("<TimeDiff>5000</TimeDiff>"));
		// four digits after any sign, 0000 for UTC
		int offset = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		// For example, UTC+5:30 is 330 minutes and gives 0530, and UTC-8 is -480 and gives -0800;
		// Math.abs keeps the sign out of both fields.
		String expected = (offset < 0 ? "-" : "") + String.format("%02d%02d", Math.abs(offset) / 60, Math.abs(offset) % 60);
		assertTrue(s.event("Install").contains("<Offset>" + expected + "</Offset>"));
	}

	@Test
	public void eventIsLoggedWhenTheProcessListingFails() throws Exception {
		Sandbox s = new Sandbox();
		// This ps sits in the stubs folder, which comes first on the PATH of each run, and it
		// always exits with 2.
		File ps = new File(s.stubs, "ps");
		Sandbox.write(ps, "#!/bin/sh\nexit 2\n");
		ps.setExecutable(true);
		assertEquals(0, s.run("TestEvent").code);
		// A failed process listing still yields an event, with NTPD reported as N.
		assertTrue(s.event("Test").contains("<NTPD>N</NTPD>"));
	}

	@Test
	public void offsetOfAZoneLessThanAnHourWestKeepsItsSign() throws Exception {
		new Sandbox().inProcess();
		// At -30 minutes the hour part is 0, so the minus sign cannot come from the hours.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-00:30"));
		assertTrue(new TestEvent(System.currentTimeMillis()).toString().contains("<Offset>-0030</Offset>"));
	}

	@Test
	public void snManagerSetsTheNextEventId() throws Exception {
		Sandbox s = new Sandbox();
		s.run("Install");
		// Install has already taken ID 0, and the reset makes the next event use 100.
		assertTrue(s.run("SNManager", "100").out.contains("Sequence number has been reset to 100"));
		s.run("TestEvent");
		assertTrue(s.event("Test").contains("</EpochTime><ID>100</ID>"));
	}

	@Test
	public void runnerConfigItemsPrintsRunnerConfForThisSystem() throws Exception {
		String conf = new Sandbox().run("RunnerConfigItems").out;
		assertTrue(conf.startsWith("#!/sbin/sh\n"));
		// Each entry of itemStrings produces exactly one export line.
		assertEquals(RunnerConfigItems.itemStrings.length, conf.lines().filter(l -> l.startsWith("export ")).count());
		assertTrue(conf.contains("\nexport RunnerSGMonitor=\"True\"\n"));
		assertTrue(conf.contains("\nexport RunnerHomeDir=\"/opt/runner\"\n"));
		assertTrue(conf.contains("\nexport RunnerDepotDir=\"/opt/runner/depot\"\n"));
		assertTrue(conf.endsWith("\nesac\n"));
	}

	@Test
	public void tracerLogErrorAndTimeConvert() throws Exception {
		Sandbox s = new Sandbox();
		// A message at RunnerTraceLevelOff is logged and one at RunnerTraceLevelFull is not, at
		// the trace level the Sandbox installs.
		s.run("Tracer", "RunnerTraceLevelOff", "traced");
		s.run("Tracer", "RunnerTraceLevelFull", "not traced at level 0");
		String log = Sandbox.read(s.file("RunnerLogFile"));
		assertTrue(log.contains("<EventDetails>traced</EventDetails>"));
		assertFalse(log.contains("not traced"));
		// With one argument, Tracer prints its usage line.
		assertEquals("Usage: java runner.Tracer TraceLevel Details\n", s.run("Tracer", "traced").out);
		s.run("LogError", "went wrong");
		assertTrue(Sandbox.read(s.file("RunnerErrorFile")).contains("<EventDetails>ERROR: went wrong</EventDetails>"));
		// LogError writes to both the error file and the history.
		assertTrue(s.history().contains("ERROR: went wrong"));
		assertEquals(new Date(0) + "\n", s.run("TimeConvert", "0").out);
		// TimeConvert reads the time from stdin when no argument is given; both outputs follow
		// Date.toString in this JVM's zone.
		assertEquals(new Date(86400000) + "\n", s.runWithInput("86400000\n", "TimeConvert").out);
	}
}
