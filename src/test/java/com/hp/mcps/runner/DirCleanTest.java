package com.hp.mcps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;

/** Each log file over RunnerFileMaxSize is trimmed from its head. */
public class DirCleanTest {

	@Test
	public void trimKeepsTheLineThatCrossesTheLimit() throws Exception {
		Sandbox s = new Sandbox("RunnerFileMaxSize=100").inProcess();
		SetProperties.setProperties();
		File logs = s.file("RunnerLogDir");
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 5; i++)
			text.append(String.format("line %d %032d%n", i, 0));
		File big = new File(logs, "big");
		Sandbox.write(big, text.toString());
		Sandbox.write(new File(logs, "small"), "small\n");
		Method dc = DirClean.class.getDeclaredMethod("dc", String.class);
		dc.setAccessible(true);
		dc.invoke(new DirClean(), logs.getPath());
		// 200 bytes, 100 over: lines of 39 characters add up to 39, 78 and then 117, past 100
		assertEquals(text.substring(80), Sandbox.read(big));
		assertEquals("small\n", Sandbox.read(new File(logs, "small")));
		// each trim closes the files it opened
		int open = Sandbox.openFiles();
		for (int i = 0; i < 20; i++) {
			Sandbox.write(big, text.toString());
			dc.invoke(new DirClean(), logs.getPath());
		}
		assertTrue(Sandbox.openFiles() < open + 10);
	}
}
