package com.hp.mcps.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;

/** Job 7: the daemon rewrites the hardware and software listings every RunnerHSInterval seconds. */
public class HSManageTest {

	static newLinkedList listing(File f) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return (newLinkedList) in.readObject();
		} catch (Exception e) {
			return new newLinkedList();
		}
	}

	@Test
	public void listingsAreRewrittenEachInterval() throws Exception {
		Sandbox s = new Sandbox("RunnerHSInterval=1");
		File packages = new File(s.dir, "packages");
		Sandbox.write(packages, "  bash  5.2\n");
		s.set("RunnerSoftwareListCommand=cat " + packages);
		File software = s.file("RunnerSoftwareListFile");
		File hardware = s.file("RunnerHardwareListFile");
		Process p = s.start("Availability");
		try {
			s.awaitEvent("Up", 60);
			Sandbox.write(packages, "  bash  5.2\n  ftp  20210827-4\n");
			hardware.delete();
			Sandbox.await("new software listing", 30, () -> listing(software).indexOf("  ftp  20210827-4") > -1);
			Sandbox.await("hardware listing", 30, () -> listing(hardware).size() > 0);
		} finally {
			Sandbox.stop(p);
		}
	}
}
