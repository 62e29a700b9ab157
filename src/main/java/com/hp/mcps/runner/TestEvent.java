/*
 * Builds an AbstractEvent of type "Test", labelled "TEST" in submitted data, with its application
 * ID read from RunnerLongAppID; main logs one such event stamped with the current time.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class TestEvent extends AbstractEvent {

    public TestEvent(long eventTime)
            throws Exception {
        super(eventTime);
        eventType = "Test";
    }

    /* (non-Javadoc)
    * @see com.hp.mcps.runner.AbstractEvent#submitDataComment()
    */
    String submitDataComment() {
        return "TEST";
    }

    /* (non-Javadoc)
    * @see com.hp.mcps.runner.AbstractEvent#appID()
    */
    String appID() {
        // getProperty returns null when RunnerLongAppID was never loaded.
        String retVal = SetProperties.getProperty("RunnerLongAppID");
        return retVal;
    }


    /**
     * Will write a test record to the eventfiles.
     */
    public static void main(String[] args)
            throws Exception {
        TestEvent evnt = new TestEvent(new java.util.Date().getTime());
        evnt.logEvent();
    }
}
