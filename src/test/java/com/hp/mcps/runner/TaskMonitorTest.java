/*
 * Covers user monitor files read from RunnerMonitorDir. One test runs Availability as a process
 * and edits the state file that the monitor's command prints. The other test starts one
 * TaskMonitor thread per malformed file in-process and waits for each error message. Event names
 * are the monitor file name followed by a state, such as DiskUP or DiskREMOVED.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The user monitors, and the rules of their files and output. */
public class TaskMonitorTest {

	@Test
	public void monitorIsFoundChangesAfterDowntimeAndIsRemoved() throws Exception {
		// Uptime is fixed at two minutes, which is what makes the later restart look like a reboot
		// inside the ten-minute gap.
		Sandbox s = new Sandbox("RunnerUptimeCommand=/bin/echo 10:00 up 2 min, 1 user");
		File state = new File(s.dir, "disk.state");
		File monitor = new File(s.file("RunnerMonitorDir"), "Disk");
		// The monitor polls with frequency 1 and timeout 5, and its command prints the state file.
		// Writing UP, DOWN or any other word sets the next result.
		Sandbox.write(monitor, "Frequency=1\nTimeout=5\nCommand2Run=/bin/cat " + state + "\n");
		Sandbox.write(state, "UP\n");
		Process p = s.start("Availability");
		try {
			s.awaitEvent("DiskUP", 60);
			Sandbox.write(state, "DOWN\n");
			s.awaitEvent("DiskDOWN", 20);
			// A word other than UP or DOWN yields DiskERROR.
			Sandbox.write(state, "maybe\n");
			s.awaitEvent("DiskERROR", 20);
		} finally {
			Sandbox.stop(p);
		}
		assertTrue(s.events().indexOf("DiskFOUND") < s.events().indexOf("DiskUP"));

		// the host rebooted while the runner was down for ten minutes
		long last = System.currentTimeMillis() - 600000;
		AvailabilityTest.timestamp(s, last);
		AvailabilityTest.startUntil(s, "DiskDOWN");
		assertTrue(s.event("DiskDOWN").contains("<Reason>System Down</Reason>"));

		// Once the monitor file is deleted, the next run must emit DiskREMOVED and drop its state
		// file from RunnerMonitorStateDir.
		monitor.delete();
		AvailabilityTest.startUntil(s, "DiskREMOVED");
		assertFalse(new File(s.file("RunnerMonitorStateDir"), "Disk").exists());
	}

	@Test
	public void badFilesAndOutputAreErrors() throws Exception {
		Sandbox s = new Sandbox().inProcess();
		File dir = s.file("RunnerMonitorDir");
		// These are name and content pairs, stepped through two at a time below. Each of the first
		// six breaks one file rule. TwoLines is valid, but its echo -e prints UP on two lines.
		String[] files = { "NoFrequency", "Timeout=1\nCommand2Run=/bin/true\n",
				"NoTimeout", "Frequency=1\nCommand2Run=/bin/true\n",
				"NoCommand", "Frequency=1\nTimeout=1\n",
				"ZeroFrequency", "Frequency=0\nTimeout=1\nCommand2Run=/bin/true\n",
				"ZeroTimeout", "Frequency=1\nTimeout=-2\nCommand2Run=/bin/true\n",
				"EmptyCommand", "Frequency=1\nTimeout=1\nCommand2Run= \n",
				"TwoLines", "Frequency=1\nTimeout=5\nCommand2Run=/bin/echo -e UP\\nUP\n" };
		for (int i = 0; i < files.length; i += 2) {
			Sandbox.write(new File(dir, files[i]), files[i + 1]);
			TaskMonitor t = new TaskMonitor(new File(dir, files[i]).getPath());
			// Daemon threads keep monitors that go on running from holding the JVM open after the
			// test.
			t.setDaemon(true);
			t.start();
		}
		File errors = s.file("RunnerErrorFile");
		String[] messages = { "NoFrequency Frequency must be defined", "NoTimeout Timeout must be defined",
				"NoCommand Command2Run must be defined",
				"ZeroFrequency Frequency must be an integer value greater than zero, current value is: ->0<-",
				"ZeroTimeout Timeout must be an integer value greater than zero, current value is: ->-2<-",
				"EmptyCommand Command2Run must be a string with length greater than zero",
				"Invalid output recieved from TwoLines User Monitor, we got 2 lines" };
		for (String m : messages)
			Sandbox.await(m, 20, () -> {
				try {
					return errors.exists() && Sandbox.read(errors).contains(m);
				} catch (Exception e) {
					return false;
				}
			});
		s.awaitEvent("TwoLinesERROR", 10);
	}
}
