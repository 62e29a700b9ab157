/*
 * A Collection event gets sequence number -1, and main only appends it to the history file, with
 * collect logging and submission both off.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class Collection extends AbstractEvent{
	
    public Collection(long time) throws java.lang.Exception{
    	super(time, false);
    	eventType = "Collection";
    }
        
	String submitDataComment(){return "COLLECTION";}

	public static void main(String[] args) throws java.lang.Exception {
		(new Collection((new Date()).getTime())).logEvent(false, false);
	}
}
