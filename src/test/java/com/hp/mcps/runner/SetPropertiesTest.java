/*
 * Checks in-process that a second setProperties call ignores a changed value pair file. It also
 * checks that setMonitorProperties stores each key of a monitor file under the monitor's name as a
 * prefix.
 */
package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** The value pair file is parsed once a process; monitor files add their prefixed keys. */
public class SetPropertiesTest {

	@Test
	public void valuePairFileIsParsedOnce() throws Exception {
		Sandbox s = new Sandbox("RunnerTraceLevel=0").inProcess();
		SetProperties.setProperties();
		s.set("RunnerTraceLevel=2");
		SetProperties.setProperties();
		LogErr.getInstance().ler("an error line");
		assertEquals("0", SetProperties.getProperty("RunnerTraceLevel"));
		File monitor = new File(s.dir, "Disk");
		// Only the first '=' splits a line, so Timeout keeps the value a=b. The commented
		// Frequency line must not override 60.
		Sandbox.write(monitor, "Frequency=60\nTimeout=a=b\n# Frequency=1\n");
		SetProperties.setMonitorProperties("Disk", monitor.getPath());
		assertEquals("60", SetProperties.getProperty("DiskFrequency"));
		assertEquals("a=b", SetProperties.getProperty("DiskTimeout"));
		assertEquals("0", SetProperties.getProperty("RunnerTraceLevel"));
	}
}
