/*
 * Starts the daemon with a one-second RunnerHSInterval, deletes both listing files after Up, and
 * polls until they reappear with content, which shows they are rewritten each interval. listing()
 * deserializes a file as a newLinkedList, and listingHas() searches it for a line prefix.
 */
package com.hp.mcps.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;

/** The daemon rewrites the hardware and software listings every RunnerHSInterval seconds. */
public class HSManageTest {

	/**
	 * A missing, partly written or unreadable file gives an empty list, so polls keep returning
	 * false instead of throwing.
	 */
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
		File software = s.file("RunnerSoftwareListFile");
		File hardware = s.file("RunnerHardwareListFile");
		Process p = s.start("Availability");
		try {
			s.awaitEvent("Up", 60);
			// Deleting after Up means any listing found later was written by a later interval.
			software.delete();
			hardware.delete();
			// this machine's Debian packages and devices, from the stand-in swlist and ioscan
			Sandbox.await("software listing", 30, () -> listingHas(software, "  dpkg  "));
			Sandbox.await("hardware listing", 30, () -> listing(hardware).size() > 0);
		} finally {
			Sandbox.stop(p);
		}
	}

	static boolean listingHas(File f, String start) {
		newLinkedList l = listing(f);
		for (int i = 0; i < l.size(); i++)
			if (((String) l.get(i)).startsWith(start))
				return true;
		return false;
	}
}
