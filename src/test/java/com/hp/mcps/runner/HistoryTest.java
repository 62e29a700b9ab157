/*
 * Builds an event history by running commands in order, then checks the reports of
 * ReadEventHistory and HAMConverter on it: the event list, ID order, clock change count, Up/Down
 * sequence and the rval each ends with. history() treats the first word of each command as the
 * main class and the remaining words as its arguments. Each test builds its own Sandbox, so no
 * history carries over between tests.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ReadEventHistory and HAMConverter over the history, and their sequence checks. */
public class HistoryTest {

	static Sandbox history(String... commands) throws Exception {
		Sandbox s = new Sandbox();
		for (String c : commands) {
			// Splitting on single spaces means an argument cannot itself contain a space.
			String[] words = c.split(" ");
			s.run(words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
		}
		return s;
	}

	static void contains(String out, String... lines) {
		for (String line : lines)
			assertTrue(out, out.contains(line));
	}

	@Test
	public void readEventHistoryListsTheEventsAndChecksThem() throws Exception {
		Sandbox s = history("Install", "UpEvent", "Shutdown", "UpEvent");
		String out = s.run("ReadEventHistory").out;
		// Install is listed with no ID, while the events that follow show theirs.
		contains(out, "   0   Install   \n", "   1   Up   <ID>0</ID>\n", "   2   Shutdown   <ID>1</ID>\n",
				"Install Event  FOUND: ", "Event IDs in order  TRUE, LAST ID: 3\n", "Clock Change Event Count  0 FOUND\n",
				"Up and Down event sequence  OK\n", "rval = 0\n");
	}

	@Test
	public void hamConverterReportsOverTheHistory() throws Exception {
		Sandbox s = history("Install", "UpEvent", "Shutdown", "UpEvent");
		String out = s.run("HAMConverter").out;
		contains(out, "rval = 0\nTimezone short ID = ", "\noffset = ", "\nFirst Event Time = ", "\nLast Event Time = ");
		String install = s.event("Install");
		// 11 is the length of "<EpochTime>", so the substring is the number between the tags.
		long first = Long.parseLong(install.substring(install.indexOf("<EpochTime>") + 11, install.indexOf("</EpochTime>")));
		contains(out, "First Event Time = " + new java.util.Date(first) + "\n");
	}

	@Test
	public void idGapsDownsWhileDownAndClockChangesAreProblems() throws Exception {
		// SNManager 5 opens a gap in the IDs, the two Shutdowns give a Down while already down,
		// and ClockChange 9 adds a clock change.
		Sandbox s = history("Install", "UpEvent", "SNManager 5", "Shutdown", "Shutdown", "UpEvent", "ClockChange 9");
		// A limit of 1 makes even one clock change a problem.
		s.set("RunnerClockChangeLimit=1");
		contains(s.run("ReadEventHistory").out, "Event IDs in order  Sequence issue at ID: 1\n",
				"Up and Down event sequence  Old Sequence issue at ID:6\n", "Clock Change Event Count  1 FOUND - PROBLEM FOUND!\n",
				"rval = 2\n");
		contains(s.run("HAMConverter").out, "Event IDs in order  FALSE - PROBLEM FOUND!\n",
				"Up and Down event sequence  FAILED CHECKS ID:6 - PROBLEM FOUND!\n", "rval = 2\n");
	}

	@Test
	public void upWhileUpIsAProblem() throws Exception {
		Sandbox s = history("Install", "UpEvent", "UpEvent");
		// A second Up with no Down between them breaks the sequence.
		contains(s.run("ReadEventHistory").out, "Up and Down event sequence  Old Sequence issue at ID:2\n");
		contains(s.run("HAMConverter").out, "Up and Down event sequence  FAILED CHECKS ID:2 - PROBLEM FOUND!\n");
	}
}
