/*
 * A singleton that appends a string to the named file in UTF-8, opening and closing the file on
 * every call. The synchronized method keeps writes from this process from interleaving.
 */
package com.hp.mcps.runner;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

public class LogFileWriter {

	private static LogFileWriter instance = null;
	private RandomAccessFile ra = null;

	private LogFileWriter() {

	}

	public static synchronized LogFileWriter getInstance() {
		if (null == instance) {
			instance = new LogFileWriter();
		}

		return instance;

	}
	
	public synchronized void writeLog(String file, String write) throws Exception {
	    FileOutputStream fos = new FileOutputStream(file, true);
	    String encoding = "UTF-8";
	    OutputStreamWriter out = new OutputStreamWriter(fos, encoding);
	    out.write (write, 0, write.length());
	    out.flush();
	    out.close();
	}

}
