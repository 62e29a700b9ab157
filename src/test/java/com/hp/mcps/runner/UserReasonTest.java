/*
 * Runs the reason and shutdown mains, either with arguments or by typing answers at their prompts.
 * It compares the reason files and the Shutdown or Down events they produce. REASON is the
 * expected user reason file: the escaped reason and an optional Planned tag inside EventDetails.
 * SGUserReason adds records to its own file, so a later run's record follows the earlier one.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;

/** Shutdown, UserReason and SGUserReason. */
public class UserReasonTest {

	/** Runs a main and types each answer once a new prompt is out, as at a terminal. */
	static void answer(Sandbox s, String cls, String... lines) throws Exception {
		File out = new File(s.dir, cls + ".out");
		// The old output is deleted first, so the growth checked below comes from this run only.
		out.delete();
		Process p = s.start(cls);
		OutputStream in = p.getOutputStream();
		long seen = 0;
		for (String line : lines) {
			long before = seen;
			// Each answer waits for the output to grow past what the previous prompt left, plus
			// 300 ms so the prompt is complete before typing.
			Sandbox.await("a prompt", 20, () -> out.length() > before);
			Thread.sleep(300);
			seen = out.length();
			in.write((line + "\n").getBytes());
			in.flush();
		}
		// With no lines given, the process is left to its own timeout and must still exit with 0.
		assertEquals(0, p.waitFor());
	}

	static final String REASON = "<EventDetails><UserReason>%s</UserReason>%s</EventDetails>";

	@Test
	public void shutdownCarriesTheUserReasonThenMarksThePlannedDowntime() throws Exception {
		Sandbox s = new Sandbox();
		s.run("UserReason", "Disk", "swap", "P");
		long before = System.currentTimeMillis();
		assertEquals(0, s.run("Shutdown").code);
		assertTrue(s.event("Shutdown").contains("<UserReason>Disk swap</UserReason><Planned>P</Planned></EventDetails>"));
		// Shutdown consumes the reason file and removes it, leaving the planned-downtime marker
		// and a last-downtime time no earlier than the run.
		assertFalse(s.file("RunnerUserReasonFile").exists());
		assertTrue(s.file("RunnerPlannedDowntimeFile").exists());
		assertTrue(newFile.lastModified(s.get("RunnerLastDowntimeFile")) >= before);
	}

	@Test
	public void userReasonIsAskedWithATimeOut() throws Exception {
		Sandbox s = new Sandbox("RunnerUserReasonTimeout=2");
		answer(s, "UserReason", "42", "8", "Y");
		assertEquals(String.format(REASON, "Scheduled reboot", "<Planned>P</Planned>"),
				Sandbox.read(s.file("RunnerUserReasonFile")));
		// Choice 12 takes free text as the reason, and n records it as U.
		answer(s, "UserReason", "12", "fan replaced", "n");
		assertEquals(String.format(REASON, "fan replaced", "<Planned>U</Planned>"),
				Sandbox.read(s.file("RunnerUserReasonFile")));
		// With no answers at all, the two-second timeout saves No Valid Input with no Planned tag.
		answer(s, "UserReason");
		assertEquals(String.format(REASON, "No Valid Input", ""), Sandbox.read(s.file("RunnerUserReasonFile")));
	}

	@Test
	public void sgUserReasonIsSavedForTheCluster() throws Exception {
		Sandbox s = new Sandbox("RunnerUserReasonTimeout=2");
		// Choice 3 followed by u yields Middleware failure, unplanned.
		answer(s, "SGUserReason", "3", "u");
		assertTrue(Sandbox.read(s.file("RunnerSGUserReasonFile"))
				.endsWith("<UserReason>Middleware failure</UserReason><Planned>U</Planned></UserReasonRecord>"));
	}

	@Test
	public void reasonsWithoutTheTagsOrWithMarkupStillMakeTheirEvents() throws Exception {
		Sandbox s = new Sandbox();
		Sandbox.write(s.file("RunnerUserReasonFile"), "disk replaced\n");
		assertEquals(0, s.run("Shutdown").code);
		// A bare line without tags is placed straight after the ID.
		assertTrue(s.event("Shutdown").contains("</ID>disk replaced</EventDetails>"));
		// the form that DownEvent documents, with no EventDetails tags
		Sandbox.write(s.file("RunnerUserReasonFile"), "<UserReason><Reason>MAINT</Reason></UserReason>\n");
		s.inProcess();
		new DownEvent(System.currentTimeMillis()).logEvent(true, false);
		assertTrue(s.event("Down").contains("</ID><UserReason><Reason>MAINT</Reason></UserReason></EventDetails>"));
		// Markup in the arguments is escaped before it is written, in both reason files.
		s.run("UserReason", "fan", "<2>", "&", "disk", "P");
		assertEquals(String.format(REASON, "fan &lt;2&gt; &amp; disk", "<Planned>P</Planned>"),
				Sandbox.read(s.file("RunnerUserReasonFile")));
		s.run("SGUserReason", "pkg1 <-> node2");
		assertTrue(Sandbox.read(s.file("RunnerSGUserReasonFile")).endsWith("<UserReason>pkg1 &lt;-&gt; node2</UserReason></UserReasonRecord>"));
	}

	@Test
	public void argumentFormsWithAndWithoutTheFlag() throws Exception {
		Sandbox s = new Sandbox();
		s.run("UserReason", "new", "disk");
		assertEquals(String.format(REASON, "new disk", ""), Sandbox.read(s.file("RunnerUserReasonFile")));
		// A lone y is taken as the flag, not as reason text, so the reason is No Valid Input,
		// planned.
		s.run("UserReason", "y");
		assertEquals(String.format(REASON, "No Valid Input", "<Planned>P</Planned>"),
				Sandbox.read(s.file("RunnerUserReasonFile")));
		// N is recorded as U. The second record, with no flag, has no Planned tag and is added
		// after the first.
		s.run("SGUserReason", "pkg", "move", "N");
		s.run("SGUserReason", "failover");
		String sg = Sandbox.read(s.file("RunnerSGUserReasonFile"));
		assertTrue(sg, sg.contains("<UserReason>pkg move</UserReason><Planned>U</Planned></UserReasonRecord><UserReasonRecord>"));
		assertTrue(sg, sg.endsWith("<UserReason>failover</UserReason></UserReasonRecord>"));
	}
}
