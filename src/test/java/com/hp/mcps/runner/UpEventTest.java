/*
 * Runs UpEvent four times against a host directory and sandbox files, changing different inputs
 * before each run, and checks the detail section of the Up event it reads back. The first run sets
 * baselines. The second brings many changes at once. The third removes the syslog and adds
 * file-list changes. The fourth adds tombstones. Each run compares against what the previous one
 * left, so the order of the steps matters.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** An Up event names the downtime reasons found since the last reported change. */
public class UpEventTest {

	/**
	 * Requires a zero exit code and returns only the text from EventDetails onward.
	 */
	static String up(Sandbox s) throws Exception {
		Thread.sleep(20);
		assertEquals(0, s.run("UpEvent").code);
		Thread.sleep(20);
		String up = s.event("Up");
		return up.substring(up.indexOf("<EventDetails>"));
	}

	@Test
	public void upEventNamesTheDowntimeReasons() throws Exception {
		Sandbox s = new Sandbox();
		File host = new File(s.dir, "host");
		File packages = new File(s.dir, "packages");
		// The software list starts as bash and vim. Later vim is dropped and ftp is added, which
		// gives one ADDED and one REMOVED entry.
		Sandbox.write(packages, "  bash  5.2\n  vim  9.0\n");
		s.set("RunnerSoftwareListCommand=cat " + packages);
		File identity = s.file("RunnerCurrentSystemInfo");
		// Generates the identity file beside RunnerCurrentSystemInfo, so the later IPAddress edit
		// is a change against it.
		Sandbox.sh(new File(s.stubs, "hpssidgen").getPath(), "-outdir", identity.getParent());
		// the first Up event sets the baselines and reports nothing
		assertEquals("<EventDetails><ID>0</ID></EventDetails></Event>", up(s));

		Sandbox.write(new File(host, "crash/crash.0/vmcore"), "dump");
		Sandbox.write(new File(host, "vmunix"), "kernel");
		Sandbox.write(packages, "  bash  5.2\n  ftp  20210827-4\n");
		Sandbox.write(s.file("RunnerSAMLogFileCopy"), "1 line\n2 /usr/sbin/shutdown -r 0\n3 echo <done> & exit\n");
		Sandbox.write(s.file("RunnerOracleOratab"), "TEST:/u01:N\n");
		Sandbox.write(identity, Sandbox.read(identity).replaceAll("IPAddress = .*", "IPAddress = 127.0.0.9"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(s.file("RunnerMemoryFile")))) {
			out.writeObject("1024");
		}
		Sandbox.write(new File(host, "cmcluster/cluster.ascii"), "cluster");
		Sandbox.write(new File(host, "messages"), "hardware error");
		long down = System.currentTimeMillis();
		// The last downtime is set to now, and the syslog panic line is stamped two minutes before
		// it.
		new newFile().setLastModified(s.get("RunnerLastDowntimeFile"), down);
		String stamp = new SimpleDateFormat("MMM dd HH:mm:ss").format(new Date(down - 120000));
		Sandbox.write(s.file("RunnerDTSyslogFile"), stamp + " vm vmunix: panic: out of memory <pid 7> & swap\n");
		String details = up(s);
		// The characters '<', '>' and '&' in copied lines must come out as &lt;, &gt; and &amp;.
		for (String reason : new String[] { "<Crash><File><Filename>" + host + "/crash/crash.0</Filename>",
				"<Kernel><TimeStr>", "<Software><ADDED>  ftp  20210827-4</ADDED><REMOVED>  vim  9.0</REMOVED></Software>",
				"<Name>SAM</Name><IndicatesPlanned>Y</IndicatesPlanned>", "<Line>2 /usr/sbin/shutdown -r 0</Line>",
				"<Line>3 echo &lt;done&gt; &amp; exit</Line>", "out of memory &lt;pid 7&gt; &amp; swap</Line>",
				"<Name>Oracle Changes</Name>", "<Name>Identity Change</Name>",
				"<NEW>IPAddress = 127.0.0.9</NEW>", "<Name>Memory Change</Name>", "<OLD>1024 Kbytes</OLD>",
				"<Name>Service Guard Change</Name>", "<Name>Diagnostic Messages</Name>",
				"<Name>panic</Name><IndicatesPlanned>N</IndicatesPlanned>" })
			assertTrue(reason, details.contains(reason));

		// with nothing else to report, the file lists are checked
		s.file("RunnerDTSyslogFile").delete();
		// Each list file names one changed file under the host directory, and each category is
		// expected by name in the event.
		String[] lists = { "NONSD", "Filesystem", "Network", "System" };
		for (String list : lists) {
			File changed = new File(host, "etc/" + list);
			Sandbox.write(changed, "changed");
			Sandbox.write(s.file("RunnerDT" + list + "Files"), changed + "\n");
		}
		details = up(s);
		for (String reason : new String[] { "Non-SD Software", "File System Change", "Network Change", "System Change" })
			assertTrue(reason, details.contains("<Name>" + reason + "</Name>"));

		// and with nothing at all, the tombstones
		Sandbox.write(new File(host, "tombstones/ts98"), "x");
		// ts99 is written 4000 characters long and ts98 one character long. Only ts99 is expected
		// in the event.
		Sandbox.write(new File(host, "tombstones/ts99"), String.format("%4000d", 0));
		details = up(s);
		assertTrue(details, details.contains("<Tombstone><File><Filename>" + host + "/tombstones/ts99</Filename>"));
	}
}
