package com.hp.mcps.runner;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the runner installed by bin/install into a temporary folder, with stubs/valuePairs
 * and a copy of stubs/ (so the description files can be edited), the host's paths moved into the
 * folder, no sending and no monitors unless a test sets them, and the mains run by bin/runner.
 */
class Sandbox {
	static final File TOP = new File(System.getProperty("user.dir"));

	final File dir;
	final File stubs;
	final File vp;
	final File outbox;

	Sandbox(String... settings) throws Exception {
		dir = Files.createTempDirectory("runner").toFile();
		stubs = new File(dir, "stubs");
		outbox = new File(dir, "outbox");
		sh("cp", "-r", new File(TOP, "stubs").getPath(), stubs.getPath());
		new File(dir, "host").mkdir();
		StringBuilder s = new StringBuilder(read(new File(TOP, "stubs/valuePairs")));
		for (String line : new String[] { "RunnerSubmitScriptDir=" + path("nosubmit"), "RunnerMC3Dir=" + path("nomc3"),
				"RunnerSGMonitor=False", "RunnerNetMonitor=False", "RunnerOracleMonitor=False",
				"RunnerTimeStampInterval=1", "RunnerSGInterval=1", "RunnerNetInterval=1", "RunnerOracleInterval=1",
				"RunnerCrashDir=" + path("host/crash"), "RunnerTombstoneDir=" + path("host/tombstones"),
				"RunnerKernelFileLocation=" + path("host/vmunix"), "RunnerKernelParmsFileLocation=" + path("host/system"),
				"RunnerKernelKCLogFileLocation=" + path("host/kc.log"), "RunnerSAMLogFile=" + path("host/samlog"),
				"RunnerOracleOratab=" + path("host/oratab"), "RunnerDTSGDir=" + path("host/cmcluster"),
				"RunnerDTDMesgFile=" + path("host/messages"), "RunnerDTSyslogFile=" + path("host/OLDsyslog.log"),
				"RunnerSGSyslogFile=" + path("host/syslog.log"), "RunnerFTPFile=" + path("host/runner.ftp") })
			s.append(line).append('\n');
		for (String line : settings)
			s.append(line).append('\n');
		File extra = new File(stubs, "test.settings");
		Files.writeString(extra.toPath(), s);
		ProcessBuilder pb = new ProcessBuilder("sh", new File(TOP, "bin/install").getPath(), extra.getPath());
		pb.environment().put("RUNNER_HOME", path("opt"));
		pb.environment().put("RUNNER_VAR", path("var"));
		vp = new File(dir, "var/data/valuePairs");
		Result r = new Result(pb);
		assertTrue(r.out, vp.exists());
	}

	String path(String name) {
		return new File(dir, name).getPath();
	}

	/** Appends setting lines to the installed value pair file: a later line wins. */
	void set(String... lines) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String line : lines)
			s.append(line).append('\n');
		Files.writeString(vp.toPath(), s, java.nio.file.StandardOpenOption.APPEND);
	}

	String get(String name) throws Exception {
		String value = null;
		for (String line : Files.readAllLines(vp.toPath()))
			if (line.startsWith(name + "="))
				value = line.substring(name.length() + 1);
		return value;
	}

	File file(String name) throws Exception {
		return new File(get(name));
	}

	/** This JVM reads the installed value pair file. */
	Sandbox inProcess() {
		System.setProperty("RunnerValuePairFile", vp.getPath());
		return this;
	}

	private ProcessBuilder runner(String cls, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add("sh");
		cmd.add(new File(TOP, "bin/runner").getPath());
		cmd.add(cls);
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("RunnerValuePairFile", vp.getPath());
		pb.environment().put("PATH", stubs.getPath() + ":" + System.getenv("PATH"));
		pb.environment().put("SUBMIT_OUTBOX", outbox.getPath());
		return pb;
	}

	/** Runs a main as the README does and waits for it. */
	Result run(String cls, String... args) throws Exception {
		return new Result(runner(cls, args));
	}

	/** Runs a main with the given standard input. */
	Result runWithInput(String input, String cls, String... args) throws Exception {
		File in = new File(dir, "stdin");
		Files.writeString(in.toPath(), input);
		return new Result(runner(cls, args).redirectInput(in));
	}

	/** Starts a main that runs until stopped; its output goes to a file in the folder. */
	Process start(String cls, String... args) throws Exception {
		return runner(cls, args).redirectOutput(new File(dir, cls + ".out")).start();
	}

	static void stop(Process p) throws Exception {
		p.destroy();
		p.waitFor();
	}

	String history() throws Exception {
		File h = file("RunnerHistoryFile");
		return h.exists() ? read(h) : "";
	}

	/** The event types of the history, in order. */
	List<String> events() throws Exception {
		List<String> types = new ArrayList<String>();
		Matcher m = Pattern.compile("<EventType>([^<]*)</EventType>").matcher(history());
		while (m.find())
			types.add(m.group(1));
		return types;
	}

	/** The whole history line of the last event of the given type. */
	String event(String type) throws Exception {
		String found = null;
		for (String line : history().split("\n"))
			if (line.contains("<EventType>" + type + "</EventType>"))
				found = line;
		return found;
	}

	static void await(String what, int seconds, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(250);
		}
	}

	int count(String type) throws Exception {
		return java.util.Collections.frequency(events(), type);
	}

	/** Waits until the history holds more than the given number of events of the type. */
	void awaitMore(String type, int than, int seconds) throws Exception {
		await(type, seconds, () -> {
			try {
				return count(type) > than;
			} catch (Exception e) {
				return false;
			}
		});
	}

	void awaitEvent(String type, int seconds) throws Exception {
		awaitMore(type, 0, seconds);
	}

	/** The number of files this JVM holds open. */
	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	static void sh(String... cmd) throws Exception {
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	static class Result {
		final int code;
		final String out;

		Result(ProcessBuilder pb) throws Exception {
			Process p = pb.redirectErrorStream(true).start();
			out = new String(p.getInputStream().readAllBytes());
			code = p.waitFor();
		}
	}
}
