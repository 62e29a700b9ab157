/*
 * Wraps text in an Event element whose header holds the current time from Date.toString. It ends
 * with the platform line separator, so each entry takes one line when the text has no line breaks.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class LogLine {

	private static LogLine instance = null;
	private LogLine() {}

	public static synchronized LogLine getInstance() {
		if (null == instance) {
			instance = new LogLine();
		}

		return instance;

	}
	
	public synchronized String toString(String details) {
        Date dt = new Date();
		return 
			"<Event>" +
				"<Header>" + 
                    "<TimeStr>" + dt.toString() + "</TimeStr>" +
                "</Header>" +
                "<EventDetails>" +
                	details +
		        "</EventDetails>" +
		    "</Event>" +
			System.getProperty("line.separator");
    }
}
