/*
 * Command-line prompt that records a downtime reason and a planned/unplanned mark as one XML
 * record in the file named by RunnerSGUserReasonFile. Arguments, when given, supply both at once.
 * Otherwise it shows a numbered menu and a P/U question, each retried up to RunnerUserReasonRetry
 * times, with waitForInput bounding each wait. saveReason normalizes the mark, escapes the reason
 * and writes the record.
 */
package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class SGUserReason {
	
	static String [] causeCodes = {"Hardware failure","OS failure","Application failure","Middleware failure","Patch/Software installation","Kernel reconfiguration","Hardware upgrade/installation","Hardware reconfiguration","Scheduled reboot","Other scheduled maintenance","System backup","Environment Failure","Enter your own reason:"};
	
	static InputStream stdin = new FileInputStream(FileDescriptor.in);
	static BufferedReader bstdin = new BufferedReader(new InputStreamReader(stdin));
	
	/**
	 * Polls every RunnerUserReasonInterval milliseconds until stdin has bytes or
	 * RunnerUserReasonTimeout seconds pass; with 500 and 30 that is at most 60 sleeps. Callers
	 * check available() again to tell input from timeout.
	 */
	private static void waitForInput() throws Exception {
		int sleepTime = Integer.parseInt(SetProperties.getProperty("RunnerUserReasonInterval"));
		int maxTime = Integer.parseInt(SetProperties.getProperty("RunnerUserReasonTimeout"))*1000;
		int curTime = 0;
		while((stdin.available()==0) && (curTime<maxTime)) {
			Thread.sleep(sleepTime);
			curTime+=sleepTime;
		}
	}
	
	private static void printHeader() {
		System.out.println("");
		System.out.println("Please report the downtime reason.");
		System.out.println("Enter the number corresponding to the cause and press Enter.");
		System.out.println("");
		for(int i=0;i<causeCodes.length;i++) System.out.println("" + i + ". " + causeCodes[i]);
		System.out.println("");
	}
	
	private static void printPlannedHeader() {
		System.out.println("");
		System.out.println("Please mark this downtime as planned or unplanned");
		System.out.println("by entering P or U");
		System.out.println("");
	}
	
	/**
	 * P, p, Y, y become P and U, u, N, n become U; anything else drops the Planned element. A
	 * record file last modified over RunnerSGUserReasonTimeout seconds ago is deleted first. & is
	 * escaped before < and > so those escapes are not escaped again.
	 */
	private static void saveReason(String reason, String planned) throws Exception {
		if ((planned.equals("P")) || (planned.equals("p")) || (planned.equals("Y")) || (planned.equals("y"))) planned = "P";
		else if ((planned.equals("U")) || (planned.equals("u")) || (planned.equals("N")) || (planned.equals("n"))) planned = "U";
		else planned = "";
		if (planned.length() > 0) planned = "<Planned>"+planned+"</Planned>";
		String filename = SetProperties.getProperty("RunnerSGUserReasonFile");
		File file = new File(filename);
		if (file.exists()) {
			int longTime = Integer.parseInt(SetProperties.getProperty("RunnerSGUserReasonTimeout"))*1000;
			long currentTime = new Date().getTime();
			long fileTime = file.lastModified();
			if (longTime < (currentTime - fileTime)) {
				file.delete();
			}
		}
		LogFileWriter.getInstance().writeLog(filename,
					"<UserReasonRecord><TimeStr>"+new Date()+"</TimeStr>"+
						"<UserReason>"+reason.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</UserReason>"+planned+"</UserReasonRecord>");
	}
	
	public static void main(String[] args) throws Exception {
		SetProperties.setProperties();
		String reason = "No Valid Input";
		String planned = "";
		// A trailing P/Y/U/N argument in either case is taken as the mark and the rest joined with
		// spaces: Hardware failure P gives reason Hardware failure, planned P. With only the mark,
		// reason stays No Valid Input.
		if (args.length > 0) {
			int i = args.length-1;
			if ((args[i].equals("P")) || (args[i].equals("p")) || (args[i].equals("Y")) || (args[i].equals("y")) ||
					(args[i].equals("N")) || (args[i].equals("n")) || (args[i].equals("U")) || (args[i].equals("u"))) {
				planned = args[i];
				i--;
			}
			if (i > -1) reason = "";
			for( ;i>-1;i--) {
				reason = args[i]+" "+reason;
			}
			reason = reason.trim();
		}
		else {
			int tries = 0;
			int reasonInt = -1;
			String error = "Not a valid option.";
			String userInput = "";
			int maxTries = Integer.parseInt(SetProperties.getProperty("RunnerUserReasonRetry"));
			while((tries<maxTries) && (reasonInt < 0)) {
				tries++;
				printHeader();
				waitForInput();
				// A timeout sets reasonInt to causeCodes.length, which ends the loop but matches
				// neither branch below, so reason stays No Valid Input.
				if (stdin.available()==0) {
					reasonInt = causeCodes.length;
				}
				else {
					userInput = bstdin.readLine();
					try {reasonInt = Integer.parseInt(userInput);} catch (Exception e) {}
					// Unparsable text leaves reasonInt at -1 and out-of-range numbers are reset to
					// -1, so either costs one retry.
					if ((reasonInt >= causeCodes.length) || (reasonInt < 0)) {
						reasonInt = -1;
						error = userInput + " Not a valid option.";
						System.out.println(error);
					}
				}
			}
			// Entries 0 to 11 become the reason; 12 asks for free text, which is read only if it
			// arrives before the timeout.
			if ((reasonInt > -1) && (reasonInt < causeCodes.length-1)) reason = causeCodes[reasonInt];
			else 
			if (reasonInt == causeCodes.length-1){
			  System.out.print("");
				System.out.print("Enter your reason now: ");
				waitForInput();
				if (stdin.available()>0) reason = bstdin.readLine();
				System.out.print("");
			}
			userInput = "";
			tries = 0;
			while((tries<maxTries) && (planned.length() == 0)) {
				tries++;
				printPlannedHeader();
				waitForInput();
				// Silence here uses up a try and leaves planned empty.
				if (stdin.available()==0) {
				}
				else {
					userInput = bstdin.readLine();
					if ((userInput.equals("P")) || (userInput.equals("p")) || (userInput.equals("Y")) || (userInput.equals("y"))){
						planned = "P";
					} else if ((userInput.equals("U")) || (userInput.equals("u")) || (userInput.equals("N")) || (userInput.equals("n"))){
						planned = "U";
					} else {
						planned = "";
						error = userInput + " Not a valid option.";
						System.out.println(error);
					}
				}
			}
		}
		saveReason(reason,planned);
	}
}
