/*
 * Records an install event: main stamps it with the current time and passes it to the base class's
 * logEvent.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class Install extends AbstractEvent {
    public Install(long dateAsLong) throws Exception {
        super(dateAsLong);
        eventType = "Install";
    }

    String submitDataComment() {
        return "INSTALL";
    }

    public static void main(String[] args) throws Exception {
    	long longTime = new Date().getTime();
        new Install(longTime).logEvent(true, false);
    }
}
