/*
 * Runs OracleTester against an oratab in the sandbox and a real process named like an Oracle pmon.
 * It checks the FOUND, UP, DOWN and REMOVED events as that process starts and stops and as oratab
 * changes. The second part restarts the tester after a seeded ten-minute gap.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The Oracle monitor, run by OracleTester over this machine's processes. */
public class OracleTest {

	static Process instance(String sid) throws Exception {
		// exec -a sets the process name to ora_pmon_ plus the SID, so a process listing shows it;
		// sleep 300 caps how long it lives if it is never stopped.
		return new ProcessBuilder("bash", "-c", "exec -a ora_pmon_" + sid + " sleep 300").start();
	}

	@Test
	public void instanceIsFoundGoesUpAndDownAndIsRemoved() throws Exception {
		Sandbox s = new Sandbox("RunnerOracleMonitor=True", "RunnerOracleUpLimit=0",
				"RunnerOracleUID=" + System.getProperty("user.name"));
		File oratab = s.file("RunnerOracleOratab");
		// TES is a prefix of TEST, whose processes are not TES's
		Sandbox.write(oratab, "# instances\nTEST:/u01/app/oracle:N\nGONE:/u01/app/oracle:N\nTES:/u01/app/oracle:N\n");
		Process ora = instance("TEST");
		Process p = s.start("OracleTester");
		try {
			s.awaitEvent("OracleTESTUP", 30);
			s.awaitEvent("OracleGONEDOWN", 30);
			s.awaitEvent("OracleTESDOWN", 30);
			Sandbox.stop(ora);
			s.awaitEvent("OracleTESTDOWN", 30);
			ora = instance("TEST");
			s.awaitMore("OracleTESTUP", 1, 30);
		} finally {
			Sandbox.stop(p);
		}
		assertTrue(s.events().indexOf("OracleTESTFOUND") < s.events().indexOf("OracleTESTUP"));
		// TES never goes UP, so the instance name must match exactly and a prefix match on TEST's
		// processes does not count.
		assertFalse(s.events().contains("OracleTESUP"));

		// the runner was down for ten minutes; GONE left oratab
		try {
			Sandbox.write(oratab, "TEST:/u01/app/oracle:N\n");
			// A timestamp ten minutes old makes the restart look like recovery from a system
			// outage.
			AvailabilityTest.timestamp(s, System.currentTimeMillis() - 600000);
			p = s.start("OracleTester");
			try {
				s.awaitEvent("OracleGONEREMOVED", 30);
				s.awaitEvent("OracleTESTUP", 30);
			} finally {
				Sandbox.stop(p);
			}
		} finally {
			Sandbox.stop(ora);
		}
		// The TEST instance's down time is recorded with System Down as the reason.
		assertTrue(s.event("OracleTESTDOWN").contains("<Reason>System Down</Reason>"));
	}
}
