/*
 * Scans the history file of XML-tagged event lines and summarizes it as label/value pairs followed
 * by a return code. readFile passes each line that eventFound accepts to checks, which updates
 * static counters and flags, and can print the line first. finalCheck then turns that state into
 * the list. All state is static and readFile resets only the list, so a second call in the same
 * JVM builds on the earlier counts.
 */
package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class ReadEventHistory {
	
	LogErr lerr = LogErr.getInstance();
	Trace tr = Trace.getInstance();

	/**
	 * Expected tag order in an event line; ID and Name each appear twice, and getItem finds the
	 * first copy. The index fields below pick out the time, event ID, type and details.
	 */
	private static String [] tags = { "TimeStr", "EpochTime", "ID", "EventType", "Timezone", "TimezoneId", "Offset", 
				"Name", "Version", "ID", "Name", "IPAddress", "OSType", "OSVersion", "HWModel", "EventDetails" };
	private static int TimeStr = 0;	
	private static int IdStr = 2;	
	private static int TypeStr = 3;
	private static int OtherStr = 15;
	
	private static long rval = 0;
	private static boolean installFound = false;
	private static newLinkedList ll = null;
	private static boolean firstEvent = false;
	/**
	 * -1 means no event seen yet; checks sets it to one less than the first ID, so that ID passes.
	 */
	private static long lastIdFound = -1;
	private static boolean seqOk = true;
	private static long seqIdProb = 0;
	private static boolean systemUp = false;
	private static int clockChangeCount = 0;
	private static boolean downLast = false;
	private static boolean removeLast = false;
	private static long probSeqId = 0;
	private static String installTime = "";
	private static boolean firstEventSeen = true;
	
	/**
	 * Needs the opening tags EpochTime through HWModel in order, cutting the line at each match so
	 * a repeated name such as ID finds its later copy. A line fails if the previous tag's closing
	 * marker lies after the next opening tag; EventDetails is not checked.
	 */
	private static boolean eventFound(String line) throws Exception {
		boolean rv = true;
		if (line.indexOf("<" + tags[TimeStr] + ">") == -1) rv = false;
		int index = 0;
		for(int i=0;i<tags.length-2;i++) {
		   index = line.indexOf("<" + tags[i+1] + ">");
		   if ((line.indexOf("</" + tags[i] + ">") > index) || (index == -1)) rv = false;
		   else line = line.substring(index,line.length());
		}
		return rv;
	}
	
	private static String getItem(String line, int tagIndex) throws Exception {
		//Test to see if tag exists
		if (line.indexOf("</" + tags[tagIndex] + ">") == -1) return "";
		// Text from the first opening tag to the first closing tag: for "<ID>7</ID>", start is the
		// tag index plus 4, giving "7".
		return line.substring(line.indexOf("<" + tags[tagIndex] + ">")+tags[tagIndex].length()+2,line.indexOf("</" + tags[tagIndex] + ">"));
	}
	
	private static void printEvent(String line) throws Exception {
		String time = getItem(line,TimeStr);
		long id = Long.parseLong(getItem(line,IdStr));
		String type = getItem(line,TypeStr);
		String other = getItem(line,OtherStr);
		System.out.println(time + "   " + id + "   " + type + "   " + other);
	}
	
	private static void checks(String line) throws Exception {
		long id = Long.parseLong(getItem(line,IdStr));
		if (id == 0) {
			firstEvent = true;
		}
		if (lastIdFound < 0) {
			lastIdFound = id-1;
		}
		// After a gap lastIdFound stays put, so later IDs keep mismatching and seqIdProb holds the
		// last in-order ID: IDs 5, 6, 8 give 6.
		if (lastIdFound != id - 1) { 
			seqOk = false;
			seqIdProb = lastIdFound;
		}
		else { 
			lastIdFound = id;
		}
		String type = getItem(line,TypeStr);
		if ((!installFound) && (type.equals("Install"))) {
			installFound = true;
			installTime = getItem(line,TimeStr);
		}
		if (type.equals("ClockChange")) clockChangeCount ++;
		// Records a suspect ID for an Up while already up, for a Down or Shutdown while down
		// (unless first or after Remove), or for any other event right after a Down except
		// Upgrade, Install or Remove.
		if (type.equals("Up")) {
			if (systemUp) probSeqId = id;
			systemUp = true;
			removeLast = false;
		}
		else if ((type.equals("Down")) || (type.equals("Shutdown"))) {
			if ((!systemUp) && 
					(!firstEventSeen) && 
					(!removeLast)) probSeqId = id;
			systemUp = false;
			downLast = true;
			removeLast = false;
		}
		else if ((downLast) && 
				(!type.equals("Upgrade")) && 
				(!type.equals("Install")) &&
				(!type.equals("Remove")) &&
				(!removeLast)) {
			probSeqId = id;
			removeLast = false;
		}
		else {
			if (type.equals("Remove")) {
				removeLast = true;
				downLast = false;
			}
			else if (type.equals("Install")) {
				removeLast = false;
				downLast = true;
			}
			else removeLast = false;
		}
		if ((!type.equals("Down")) && (!type.equals("Shutdown"))) downLast = false;
		if (firstEventSeen) firstEventSeen = false;
	}


	/**
	 * Appends four label/value pairs, then rval as a Long; rval becomes 2 once clock changes reach
	 * RunnerClockChangeLimit.
	 */
	private static void finalCheck() throws Exception {
		ll.add("Install Event");
		if (installFound) ll.add("FOUND: " + installTime);
		else if (firstEvent) ll.add("NOT FOUND");
		else ll.add("NOT FOUND");
		ll.add("Event IDs in order");
		if ((seqOk) && (lastIdFound > 0)) ll.add("TRUE, LAST ID: " + lastIdFound);
		else ll.add("Sequence issue at ID: " + new Long(seqIdProb).toString());
		int lim = Integer.parseInt(SetProperties.getProperty("RunnerClockChangeLimit"));
		ll.add("Clock Change Event Count");
		if (clockChangeCount < lim) ll.add(new Integer(clockChangeCount).toString() + " FOUND");
		else {
			ll.add(new Integer(clockChangeCount).toString() + " FOUND - PROBLEM FOUND!");
			rval = 2;
		}
		ll.add("Up and Down event sequence");
		if (probSeqId == 0) ll.add("OK");
		else ll.add("Old Sequence issue at ID:" + new Long(probSeqId).toString());
		ll.add(new Long(rval));
	}
	
	public static newLinkedList readFile(boolean display) throws Exception {
		String s = "";
		String historyFilename = SetProperties.getProperty("RunnerHistoryFile");
		DataInputStream in = new DataInputStream(new FileInputStream(historyFilename));
		ll = new newLinkedList();
		while ((s=in.readLine()) != null) {
			if (eventFound(s)) {
				if (display) printEvent(s);
				checks(s);
			}
		}
		in.close();
		finalCheck();
		return ll;
	}
	
	private static void rptList() throws Exception {
		for(int i=0;i<ll.size()-1;i+=2) {
			System.out.println(ll.get(i) + "  " + ll.get(i+1));
		}
		System.out.println("rval = " + ll.get(ll.size()-1));
	}
	
	public static void main(String[] args) throws Exception {
		SetProperties.setProperties();
		ll = readFile(true);
		rptList();
	}
}
