/*
 * Runs the cluster monitor as a separate process against a cluster status file it reads from the
 * sandbox's stubs directory, then checks the recorded events and history. Each test rewrites that
 * file between waits, so the monitor sees a new cluster state on a later poll. The process is
 * stopped in a finally block, so a failed wait does not leave it running. The second test then
 * backdates the runner's timestamp and restarts the monitor to check what it reports for the gap.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The cluster monitor, run by ServiceGuardTester over the stand-in cmviewcl. */
public class ServiceGuardTest {

	/**
	 * Shared header with one cluster and two running nodes. Each test appends its own package
	 * lines, and the second test later drops node2.
	 */
	static final String CLUSTER = "cluster demo up\nnode vm up running\nnode node2 up running\n";

	@Test
	public void packageLineWithoutItsNodeKeepsThePackagesInStep() throws Exception {
		Sandbox s = new Sandbox("RunnerSGMonitor=True");
		// pkg3's line lacks the running, switching and node fields that pkg1's line has. The
		// assertion checks that pkg1 still gets state up and node vm.
		Sandbox.write(new File(s.stubs, "cluster"), CLUSTER + "package pkg3 up\npackage pkg1 up running enabled vm\n");
		Process p = s.start("ServiceGuardTester");
		try {
			s.awaitMore("Package Found", 1, 30);
		} finally {
			Sandbox.stop(p);
		}
		assertTrue(s.history().contains("<Package>pkg1</Package><State>up</State><Assigned>vm</Assigned>"));
	}

	@Test
	public void clusterIsFoundChangesWithReasonsAndIsUnmonitoredAfterDowntime() throws Exception {
		// the window of the cluster's syslog search is RunnerSGSyslogInterval, not the downtime's
		Sandbox s = new Sandbox("RunnerSGMonitor=True", "RunnerDTSyslogInterval=1", "RunnerSGSyslogInterval=10");
		File cluster = new File(s.stubs, "cluster");
		Sandbox.write(cluster, CLUSTER + "package pkg1 up running enabled vm\n");
		Process p = s.start("ServiceGuardTester");
		try {
			s.awaitEvent("Package Found", 30);
			// The stamp is 300000 ms, five minutes, in the past, so the halting line has to be
			// matched through the cluster's syslog window rather than the downtime's.
			String stamp = new SimpleDateFormat("MMM dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 300000));
			Sandbox.write(s.file("RunnerSGSyslogFile"), stamp + " vm cmhaltpkg: Halting package pkg1\n");
			s.run("SGUserReason", "moving", "pkg1", "P");
			// In the new state node2 is gone and pkg1 is halted with no owner. This should produce
			// a node remove and a package change that carries the saved reason and the matched
			// syslog line.
			Sandbox.write(cluster, "cluster demo up\nnode vm up running\npackage pkg1 down halted enabled unowned\n");
			s.awaitEvent("Cluster Node Remove", 30);
			s.awaitEvent("Package Change", 30);
		} finally {
			Sandbox.stop(p);
		}
		for (String type : new String[] { "Cluster Found", "Cluster Change", "Cluster Node Found", "Cluster Node Change" })
			assertTrue(type, s.events().contains(type));
		assertTrue(s.event("Cluster Node Remove").contains("<Node>node2</Node>"));
		String change = s.event("Package Change");
		assertTrue(change, change.contains("<State>down</State><Assigned>unowned</Assigned>"));
		assertTrue(change, change.contains("<UserReason>moving pkg1</UserReason>"));
		assertTrue(change, change.contains("cmhaltpkg: Halting package pkg1</Line>"));
		assertTrue(change, change.contains("<Planned>P</Planned>"));

		// the runner was down for ten minutes
		AvailabilityTest.timestamp(s, System.currentTimeMillis() - 600000);
		// After the backdated timestamp, the restarted monitor should record both the cluster and
		// pkg1 as Unmonitored for the gap before anything else.
		p = s.start("ServiceGuardTester");
		try {
			s.awaitMore("Package Change", 1, 30);
		} finally {
			Sandbox.stop(p);
		}
		assertTrue(s.history().contains("<State>Unmonitored</State><Reason>System Down</Reason>"));
		assertTrue(s.history().contains("<Package>pkg1</Package><State>Unmonitored</State>"));
	}
}
