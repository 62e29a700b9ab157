/*
 * A process-wide error logger, created lazily under a lock, that echoes each error to standard
 * output and standard error. It then appends the error as a timestamped XML line to the log, error
 * and history files.
 */
package com.hp.mcps.runner;

public class LogErr {
	
	private static LogErr instance = null;

	private LogErr() {

	}

	public static synchronized LogErr getInstance() {
		if (null == instance) {
			instance = new LogErr();
		}

		return instance;

	}
	
	public synchronized void ler(String outText, Exception e) {
		ler(outText + " " + e + " " + e.getMessage());
	}

	/**
	 * Swallows any failure from logErr, so callers that log from inside catch blocks never receive
	 * a second exception.
	 */
	public synchronized void ler(String outText) {
		try {
			logErr(outText);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Loads the properties first if nothing has yet. The first failed write skips the remaining
	 * files.
	 */
	public synchronized void logErr(String outText) throws Exception {
		SetProperties.setProperties();
		LogFileWriter lfw = LogFileWriter.getInstance();
		LogLine ll = LogLine.getInstance();
		String errText = "ERROR: " + outText;
		System.out.println(errText);
		System.err.println(errText);
		// Each write calls toString again, so each of the three files gets its own timestamp.
		lfw.writeLog(SetProperties.getProperty("RunnerLogFile"), ll.toString(errText));
		lfw.writeLog(SetProperties.getProperty("RunnerErrorFile"), ll.toString(errText));
		lfw.writeLog(SetProperties.getProperty("RunnerHistoryFile"), ll.toString(errText));
	}
}
