/*
 * Runs the Availability daemon in a Sandbox install and reads the event history to check what it
 * logs at start-up (Up, Down, Monitor Stop or ClockChange), chosen by the timestamp file, the
 * uptime command's output and marker files. Most tests seed the timestamp with timestamp(), then
 * call startUntil(), which starts the daemon, waits for one more event of a type, stops the
 * process and returns the event types in order. Settings are passed to the Sandbox before start,
 * so each test picks the uptime text, slop or dates for the path it checks. The last two tests
 * load the runner into this JVM through inProcess.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The start-up accounting and the loop. */
public class AvailabilityTest {

	/**
	 * Ten minutes in milliseconds: a seeded timestamp this old lies before a boot the uptime
	 * command reports as two minutes ago, and added to now it lies in the future.
	 */
	static final long TEN_MINUTES = 600000;

	/** A timestamp file as the runner writes it, last alive at the given time. */
	static void timestamp(Sandbox s, long time) throws Exception {
		File ts = s.file("RunnerTimeStampFile");
		Sandbox.write(ts, Long.toString(time));
		// The modification time is set as well as the text, so the file looks as if it was last
		// written at that moment.
		ts.setLastModified(time);
	}

	/**
	 * Counts the type first so an event left from an earlier start, as when a test restarts the
	 * daemon, does not end the wait; waits up to 60 seconds for one more, stops the daemon even on
	 * a timeout, and returns every event type in history order.
	 */
	static List<String> startUntil(Sandbox s, String event) throws Exception {
		int before = s.count(event);
		Process p = s.start("Availability");
		try {
			s.awaitMore(event, before, 60);
		} finally {
			Sandbox.stop(p);
		}
		return s.events();
	}

	@Test
	public void firstStartLogsUpAndRewritesTheTimestampCheckingEachSleep() throws Exception {
		// a negative slop makes every sleep count as off
		// no listings, whose first reading would blank the Up event's reasons
		Sandbox s = new Sandbox("RunnerSlopTime=-1", "RunnerDTHardwareMonitor=False", "RunnerDTSoftwareMonitor=False");
		// bin/runner copies the SAM log as the daemon starts, and the Up event reads the copy
		Sandbox.write(s.file("RunnerSAMLogFile"), "reboot by /usr/sbin/shutdown -r 0\n");
		Process p = s.start("Availability");
		try {
			// Once ClockChange is logged, start-up is over and the timestamp read next is one the
			// daemon has written.
			s.awaitEvent("ClockChange", 60);
			File ts = s.file("RunnerTimeStampFile");
			String first = Sandbox.read(ts);
			// RunnerTimeStampInterval is 1 in the Sandbox, so within 10 seconds the text should
			// differ if the loop rewrites the timestamp each interval.
			Sandbox.await("timestamp rewritten", 10, () -> {
				try {
					return !Sandbox.read(ts).equals(first);
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			Sandbox.stop(p);
		}
		// Up must come first, with no Down or Monitor Stop ahead of it.
		assertEquals("Up", s.events().get(0));
		assertTrue(s.event("Up").contains("<Name>SAM</Name>"));
		assertTrue(s.event("ClockChange").contains("<TimeDiff>"));
	}

	@Test
	public void bootAfterTheLastTimestampLogsDownDatedFromIt() throws Exception {
		// Two minutes of uptime puts the boot after the timestamp seeded ten minutes ago, so the
		// gap counts as the host being down.
		Sandbox s = new Sandbox("RunnerUptimeCommand=/bin/echo 10:00 up 2 min, 1 user");
		long last = System.currentTimeMillis() - TEN_MINUTES;
		timestamp(s, last);
		assertEquals(Arrays.asList("Down", "Up"), startUntil(s, "Up"));
		// Down carries the timestamp's time in whole seconds; for example, 5123 ms gives 5 by
		// integer division.
		assertTrue(s.event("Down").contains("<EpochTime>" + last / 1000));
		// The last-downtime marker is checked to the same second as the seeded timestamp.
		assertEquals(last / 1000, newFile.lastModified(s.get("RunnerLastDowntimeFile")) / 1000);
	}

	@Test
	public void hostThatStayedUpLogsMonitorStopAndNoDown() throws Exception {
		// Three days of uptime puts the boot before the ten-minute-old timestamp, so the gap is
		// the runner being down and not the host.
		Sandbox s = new Sandbox("RunnerUptimeCommand=/bin/echo 10:00 up 3 days, 4:05, 1 user");
		timestamp(s, System.currentTimeMillis() - TEN_MINUTES);
		assertEquals(Arrays.asList("Monitor Stop", "Up"), startUntil(s, "Up"));
		assertTrue(s.event("Monitor Stop").contains("Discovered System has been up for some time"));
	}

	@Test
	public void reasonFileGivesMonitorStopItsReason() throws Exception {
		Sandbox s = new Sandbox("RunnerUptimeCommand=/bin/echo 10:00 up 2 min, 1 user");
		timestamp(s, System.currentTimeMillis() - TEN_MINUTES);
		Sandbox.write(s.file("RunnerMonitorReasonFile"), "too many events\n");
		// The uptime says the host rebooted, yet the reason file leads to Monitor Stop and not
		// Down.
		assertEquals(Arrays.asList("Monitor Stop", "Up"), startUntil(s, "Up"));
		assertTrue(s.event("Monitor Stop").contains("<Reason>too many events</Reason>"));
		// The reason file is used up, so a later start will not repeat it.
		assertFalse(s.file("RunnerMonitorReasonFile").exists());
	}

	@Test
	public void plannedShutdownLogsNoDown() throws Exception {
		Sandbox s = new Sandbox("RunnerUptimeCommand=/bin/echo 10:00 up 2 min, 1 user");
		timestamp(s, System.currentTimeMillis() - TEN_MINUTES);
		new newFile().create(s.get("RunnerPlannedDowntimeFile"));
		// The planned-downtime marker suppresses Down, and the marker is removed after use.
		assertEquals(Arrays.asList("Up"), startUntil(s, "Up"));
		assertFalse(s.file("RunnerPlannedDowntimeFile").exists());
	}

	@Test
	public void timestampInTheFutureIsAClockChange() throws Exception {
		Sandbox s = new Sandbox();
		// The timestamp is ten minutes ahead of now, so the clock appears to have gone back.
		timestamp(s, System.currentTimeMillis() + TEN_MINUTES);
		assertEquals(Arrays.asList("Monitor Stop", "Up", "ClockChange"), startUntil(s, "ClockChange"));
		assertTrue(s.event("ClockChange").contains("<TimeDiff>-"));
	}

	@Test
	public void noUpEventFileIsUsedUp() throws Exception {
		// The negative slop forces a ClockChange, which gives startUntil an event to wait for when
		// no Up is expected.
		Sandbox s = new Sandbox("RunnerSlopTime=-1");
		new newFile().create(s.get("RunnerNoUpEventFile"));
		assertEquals("ClockChange", startUntil(s, "ClockChange").get(0));
		assertFalse(s.file("RunnerNoUpEventFile").exists());
	}

	@Test
	public void clockOutsideTheDatesOrAZeroIntervalStops() throws Exception {
		// A maximum date already past puts the current clock out of range, so the daemon exits
		// with code 1.
		Sandbox s = new Sandbox("RunnerMaxDate=20200101");
		assertEquals(1, s.run("Availability").code);
		assertTrue(s.event("Monitor Stop").contains("System Clock is currently set to"));
		// set appends, so these later lines override the earlier RunnerMaxDate.
		s.set("RunnerMaxDate=20500101", "RunnerTimeStampInterval=0");
		assertEquals(1, s.run("Availability").code);
		assertTrue(s.event("Monitor Stop").contains("RunnerTimeStampInterval must be greater than zero"));
		assertFalse(s.events().contains("Up"));
	}

	@Test
	public void threadDeathStops() throws Exception {
		// the heartbeat thread dies on an interval that is no number
		Sandbox s = new Sandbox("RunnerHeartBeatInterval=x");
		// The daemon is expected to exit by itself within 60 seconds once its heartbeat thread has
		// died.
		Process p = s.start("Availability");
		try {
			assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			Sandbox.stop(p);
		}
		assertEquals(1, p.exitValue());
		assertTrue(s.event("Monitor Stop").contains("Thread Death Detected"));
	}

	@Test
	public void readingAMarkerClosesIt() throws Exception {
		Sandbox s = new Sandbox().inProcess();
		String marker = s.get("RunnerLastDowntimeFile");
		new newFile().setLastModified(marker, 1000);
		// The count comes from /proc/self/fd, so this check needs Linux.
		int open = Sandbox.openFiles();
		for (int i = 0; i < 50; i++)
			assertEquals(1000, newFile.lastModified(marker));
		// Fifty reads that each left a handle open would add 50; the margin of 10 allows for
		// handles the JVM opens for other reasons.
		assertTrue(Sandbox.openFiles() < open + 10);
	}

	@Test
	public void uptimeForms() throws Exception {
		Sandbox s = new Sandbox().inProcess();
		File out = new File(s.dir, "uptime");
		// The uptime command prints a file, so each loop pass changes its output by rewriting that
		// file.
		s.set("RunnerUptimeCommand=cat " + out);
		// Called after set, so the appended RunnerUptimeCommand is the value in effect.
		SetProperties.setProperties();
		Method uptime = Availability.class.getDeclaredMethod("get_uptime");
		uptime.setAccessible(true);
		String[] forms = { "12 min", "3:05", "3 days,  4:05", "2 days, 17 min" };
		// Each entry is the uptime in minutes: "3:05" gives 3*60+5 = 185, and "3 days, 4:05" gives
		// 3*1440+245.
		long[] minutes = { 12, 185, 3 * 1440 + 245, 2 * 1440 + 17 };
		for (int i = 0; i < forms.length; i++) {
			Sandbox.write(out, " 10:00am  up " + forms[i] + ",  2 users,  load average: 0.10\n");
			long before = System.currentTimeMillis();
			long boot = (Long) uptime.invoke(null);
			// The 1500 ms tolerance covers the time between reading before and running the command
			// inside get_uptime.
			assertEquals(forms[i], before - minutes[i] * 60000, boot, 1500);
		}
	}
}
