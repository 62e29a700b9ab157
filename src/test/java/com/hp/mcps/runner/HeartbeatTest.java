/*
 * Starts the daemon with the ServiceGuard, network, Oracle and a user-defined Disk monitor, all
 * fed from files in the sandbox, and waits until each has logged an event. It then stops the
 * daemon and builds a Heartbeat in this JVM to check that it reports each monitor's state from
 * what the daemon left behind.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The heartbeat holds the states that the daemon's monitors kept. */
public class HeartbeatTest {

	@Test
	public void heartbeatHoldsEveryMonitorsState() throws Exception {
		// An Oracle up limit of 0 and this user's UID let the sleeping process started by
		// OracleTest.instance count as the TEST instance.
		Sandbox s = new Sandbox("RunnerSGMonitor=True", "RunnerNetMonitor=True", "RunnerOracleMonitor=True",
				"RunnerOracleUpLimit=0", "RunnerOracleUID=" + System.getProperty("user.name"));
		Sandbox.write(new File(s.stubs, "cluster"), ServiceGuardTest.CLUSTER + "package pkg1 up running enabled vm\n");
		Sandbox.write(new File(s.stubs, "interfaces"), "lan0 UP 127.255.255.255 yes\n");
		Sandbox.write(s.file("RunnerOracleOratab"), "TEST:/u01/app/oracle:N\n");
		// The Disk monitor runs every second and its command prints UP.
		Sandbox.write(new File(s.file("RunnerMonitorDir"), "Disk"), "Frequency=1\nTimeout=5\nCommand2Run=/bin/echo UP\n");
		Process ora = OracleTest.instance("TEST");
		Process p = s.start("Availability");
		try {
			for (String type : new String[] { "DiskUP", "Package Found", "OracleTESTUP", "Networklan0UP" })
				s.awaitEvent(type, 60);
		} finally {
			Sandbox.stop(p);
			// The fake Oracle process is stopped here too, so it does not outlive a failed wait.
			Sandbox.stop(ora);
		}
		// Runs after the daemon has stopped, so the heartbeat reads only the state files left
		// behind.
		s.inProcess();
		new Heartbeat(System.currentTimeMillis()).logEvent(true, false);
		String hb = s.event("Heartbeat");
		assertTrue(hb, hb.contains("<ServiceGuard><Version>stand-in 1.0</Version><ServiceGuardCluster><Cluster>demo</Cluster><State>up</State>"));
		assertTrue(hb, hb.contains("<ServiceGuardPackage><Package>pkg1</Package><State>up</State><Assigned>vm</Assigned>"));
		assertTrue(hb, hb.contains("<Oracle><Database>TEST</Database><State>UP</State>"));
		assertTrue(hb, hb.contains("<UserDefinedMonitor><Name>Networklan0</Name><State>UP</State>"));
		assertTrue(hb, hb.contains("<UserDefinedMonitor><Name>Disk</Name><State>UP</State>"));
		// without the node states the cluster is still reported
		new File(s.file("RunnerSGDir"), "nodes_states").delete();
		new Heartbeat(System.currentTimeMillis()).logEvent(true, false);
		assertTrue(s.event("Heartbeat").contains("<ServiceGuardCluster><Cluster>demo</Cluster>"));
	}
}
