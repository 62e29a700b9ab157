/*
 * Records a ClockChange event whose details carry a time difference in milliseconds; main reads
 * that difference from its single argument and calls logEvent(), which writes the history and
 * collect files and then submits if the event threshold allows.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class ClockChange extends AbstractEvent{
	public long diff = 0;
	
    public ClockChange(long time, long diff) throws java.lang.Exception{
    	super(time);
    	eventType = "ClockChange";
    	this.diff = diff;
    }
    
	String eventDetails(){
		return "<EventDetails><Runner>"
		 + "<TimeDiff>" + diff + "</TimeDiff>"
		 + "</Runner>" + "</EventDetails>";
	}
	
	String submitDataComment(){return "CLOCKCHANGE";}

	public static void main(String[] args) throws java.lang.Exception {
		if(args.length != 1) {
			System.out.println("Usage: java -DRunnerValuePairFile=< file location> runner.ClockChange <Change Amount (ms)> ");
			System.exit(1);
		}
		
		// A non-numeric argument makes parseLong throw out of main.
		long time = Long.parseLong(args[0]);
		(new ClockChange((new Date()).getTime(), time)).logEvent();
	}
}
