/*
 * Builds an Upgrade event stamped with the current time and logs it when run as a program.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class Upgrade extends AbstractEvent {
	
	public Upgrade (long eventTime) throws Exception {

		super(eventTime);	
		eventType = "Upgrade";
	}		

	String submitDataComment () {
		return "UPGRADE";
	}		

	public static void main (String[] args) throws Exception {
		
		// The two flags passed to logEvent differ from the no-argument call UpEvent uses.
		new Upgrade(new Date().getTime()).logEvent(true,false);
	}
}
