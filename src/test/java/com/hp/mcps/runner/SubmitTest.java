/*
 * Checks how an event reaches the outbox or an FTP directory, and how the collect file is kept
 * after failures, resent and lumped. Tests either run mains as separate processes through the
 * sandbox or, after inProcess, call the runner classes directly. The IDs parsed from the collect
 * and sent files are the main evidence: they show which events were kept after a failed send and
 * which were sent again.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;

/** Sending, and the rules of the collect file. */
public class SubmitTest {

	/**
	 * Points both the submit script and the MC3 directory at the stubs directory. A send then runs
	 * the scripts kept there, and its files appear in s.outbox.
	 */
	static Sandbox sending() throws Exception {
		Sandbox s = new Sandbox();
		s.set("RunnerSubmitScriptDir=" + s.stubs, "RunnerMC3Dir=" + s.stubs);
		return s;
	}

	/** The event IDs of a collect file. */
	static List<Long> ids(File f) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// Each ID follows an EpochTime close tag; for example, '</EpochTime><ID>4</ID>' adds 4.
		// The list keeps file order and duplicates, which the resend test relies on.
		Matcher m = Pattern.compile("</EpochTime><ID>(\\d+)</ID>").matcher(Sandbox.read(f));
		while (m.find())
			ids.add(Long.parseLong(m.group(1)));
		return ids;
	}

	@Test
	public void eventIsPackedAndHandedToTheIseeClient() throws Exception {
		Sandbox s = sending();
		assertEquals(0, s.run("TestEvent").code);
		String[] sent = s.outbox.list();
		// After sorting, the zip package named rnr- plus fourteen digits comes first and the
		// second file comes second. Exactly two files are expected.
		Arrays.sort(sent);
		assertEquals(2, sent.length);
		assertTrue(sent[0], sent[0].matches("rnr-\\d{14}.+\\.zip"));
		try (ZipFile zip = new ZipFile(new File(s.outbox, sent[0]))) {
			String logs = s.get("RunnerLogDir") + "/";
			assertTrue(new String(zip.getInputStream(zip.getEntry(logs + "runnerCollect")).readAllBytes())
					.contains("<EventType>Test</EventType>"));
			assertTrue(new String(zip.getInputStream(zip.getEntry(logs + "hps-csid.cfg")).readAllBytes())
					.contains("FQDN = "));
			assertTrue(zip.getEntry(logs + "hps-config.cfg") != null);
		}
		assertTrue(Sandbox.read(new File(s.outbox, sent[1])).contains("configTypeCode=400000"));
		// After a successful send the collect file no longer exists. The sent file holds two
		// entries, both with ID 0.
		assertFalse(s.file("RunnerCollectFile").exists());
		assertEquals(Arrays.asList(0L, 0L), ids(s.file("RunnerCollectFileSent")));
	}

	@Test
	public void eventIsSentByFtp() throws Exception {
		String root = System.getenv("RUNNER_FTP_ROOT");
		// The test is skipped unless RUNNER_FTP_ROOT names the local server's root. Its to_rcm
		// directory is listed before and after the send to find the one new file.
		assumeTrue("no FTP server on 127.0.0.1 (see .ci/run)", root != null);
		Sandbox s = sending();
		s.set("RunnerTransportType=FTP");
		Sandbox.write(s.file("RunnerFTPFile"), "to_rcm\nftp\n127.0.0.1\nftp\n");
		List<String> before = Arrays.asList(new File(root, "to_rcm").list());
		assertEquals(0, s.run("TestEvent").code);
		List<String> after = new ArrayList<String>(Arrays.asList(new File(root, "to_rcm").list()));
		after.removeAll(before);
		assertEquals(1, after.size());
		assertTrue(Sandbox.read(new File(root, "to_rcm/" + after.get(0)))
				.equals(Sandbox.read(new File(s.get("RunnerLogDir"), "packageSent"))));
		assertTrue(s.file("RunnerCollectFileSent").exists());
	}

	@Test
	public void failedSendKeepsTheCollectFile() throws Exception {
		Sandbox s = sending();
		File failing = new File(s.dir, "failing");
		// This submit script exits with 3, so every send through it fails.
		Sandbox.write(new File(failing, "submitData"), "exit 3\n");
		s.set("RunnerSubmitScriptDir=" + failing, "RunnerSubmitScript=submitData");
		new File(failing, "submitData").setExecutable(true);
		s.run("TestEvent");
		s.run("TestEvent");
		// The two failed runs accumulate: the first event's two entries stay and the second run
		// adds ID 1. No rnr- package is left in the log directory.
		assertEquals(Arrays.asList(0L, 0L, 1L), ids(s.file("RunnerCollectFile")));
		assertFalse(s.file("RunnerCollectFileSent").exists());
		assertEquals(0, new File(s.get("RunnerLogDir")).list((d, n) -> n.startsWith("rnr-")).length);
		// a package that cannot be built is not sent
		s.set("RunnerSubmitScriptDir=" + s.stubs, "RunnerSubmitScript=submitData");
		// A dangling hps-old.cfg link in the log directory makes package building fail. The
		// collect file then gains ID 2, and the outbox is never created.
		java.nio.file.Files.createSymbolicLink(new File(s.get("RunnerLogDir"), "hps-old.cfg").toPath(), new File("gone").toPath());
		s.run("TestEvent");
		assertEquals(Arrays.asList(0L, 0L, 1L, 2L), ids(s.file("RunnerCollectFile")));
		assertFalse(s.outbox.exists());
	}

	@Test(timeout = 60000)
	public void commandInputIsSentWhileItsOutputIsRead() throws Exception {
		Sandbox s = new Sandbox().inProcess();
		SetProperties.setProperties();
		File script = new File(s.dir, "script");
		// The script prints ready before it reads its three lines. The timeout fails the test if
		// feeding the input and reading the output block each other.
		Sandbox.write(script, "echo ready\nread a\nread b\nread c\necho $a $b $c\n");
		newLinkedList input = new newLinkedList();
		for (String line : new String[] { "one", "two", "three" })
			input.add(line);
		newLinkedList out = new Exec(input).exec("sh " + script, "RunnerGenericCommandTimeout");
		assertEquals(2, out.size());
		assertEquals("ready", out.get(0));
		assertEquals("one two three", out.get(1));
	}

	@Test
	public void rebuildingTheCollectFileClosesItsFiles() throws Exception {
		Sandbox s = sending().inProcess();
		TestEvent event = new TestEvent(System.currentTimeMillis());
		event.logEvent(true, false);
		// This is the baseline of open files. Fifty rebuilds must add fewer than ten, so a rebuild
		// that left one file open each time would fail.
		int open = Sandbox.openFiles();
		for (int i = 0; i < 50; i++)
			event.buildCollectionFile("RunnerHistoryFile", 1);
		assertTrue(Sandbox.openFiles() < open + 10);
	}

	@Test
	public void collectFileResendsTheLastEventsAndLumps() throws Exception {
		Sandbox s = sending();
		// Resend 3 keeps the last three events in the sent file, while the lump number and
		// activity, both 5, drive the later checks.
		s.set("RunnerMC3Dir=" + s.dir, "RunnerResend=3", "RunnerLumpSendNumber=5", "RunnerLumpSendActivity=5",
				"RunnerLumpSendPeriod=1");
		File sent = s.file("RunnerCollectFileSent");
		for (int i = 0; i < 4; i++)
			s.run("TestEvent");
		// Four runs give IDs 0 to 3, and only the last three are resent.
		assertEquals(Arrays.asList(1L, 2L, 3L), ids(sent));
		// the last lump is two days old: the last RunnerLumpSendNumber history events go again
		new newFile().setLastModified(s.get("RunnerLumpSendLast"), System.currentTimeMillis() - 2 * 86400000L);
		s.run("TestEvent");
		// The new event 4 appears twice, once as the newest resend and once from the lump, and the
		// lump stamp is renewed to now.
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 4L), ids(sent));
		assertTrue(System.currentTimeMillis() - newFile.lastModified(s.get("RunnerLumpSendLast")) < 60000);
		// ID 5 is the RunnerLumpSendActivity-th event
		s.run("TestEvent");
		// ID 5 again appears twice, and the resent window moves on to IDs 2 through 5.
		assertEquals(Arrays.asList(2L, 3L, 4L, 5L, 5L), ids(sent));
		s.run("TestEvent");
		// The next run sends only 5, 5 and the new 6 instead of the full window.
		assertEquals(Arrays.asList(5L, 5L, 6L), ids(sent));
	}
}
