package com.hp.mcps.runner;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The network monitor in the daemon, over the stand-in lanscan, ifconfig and ping. */
public class NetworkTest {

	@Test
	public void interfacesAreFoundChangeWithEachPollAndAreRemoved() throws Exception {
		Sandbox s = new Sandbox("RunnerNetMonitor=True", "RunnerUptimeCommand=/bin/echo 10:00 up 2 min, 1 user");
		File interfaces = new File(s.stubs, "interfaces");
		Sandbox.write(interfaces, "lan0 UP 127.255.255.255 yes\nlan1 DOWN 127.0.0.255 no\n");
		Process p = s.start("Availability");
		try {
			s.awaitEvent("Networklan0UP", 60);
			s.awaitEvent("Networklan1DOWN", 30);
			// lanscan now reports lan0 down, while its broadcast address still answers
			Sandbox.write(interfaces, "lan0 DOWN 127.255.255.255 yes\n");
			s.awaitEvent("Networklan0DOWN", 30);
			s.awaitEvent("Networklan1REMOVED", 30);
			Sandbox.write(interfaces, "lan0 UP 127.255.255.255 yes\n");
			s.awaitMore("Networklan0UP", 1, 30);
		} finally {
			Sandbox.stop(p);
		}
		assertTrue(s.events().indexOf("Networklan0FOUND") < s.events().indexOf("Networklan0UP"));

		// the host rebooted while the runner was down for ten minutes
		AvailabilityTest.timestamp(s, System.currentTimeMillis() - 600000);
		AvailabilityTest.startUntil(s, "Networklan0DOWN");
		assertTrue(s.event("Networklan0DOWN").contains("<Reason>System Down</Reason>"));
	}
}
