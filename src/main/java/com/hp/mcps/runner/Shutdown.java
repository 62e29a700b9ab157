package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Shutdown event whose details carry the first line of the user reason file, if there is one.
 */
public class Shutdown extends AbstractEvent {

    public Shutdown(long eventTime)
            throws Exception {
        super(eventTime);
        eventType = "Shutdown";
    }

    String submitDataComment() {
        return "SHUTDOWN";
    }

    String eventDetails() {
        String eventDetails = "";
        File reasonFile =
                new File(SetProperties.getProperty("RunnerUserReasonFile"));
        if (reasonFile.exists()) {
            BufferedReader userInput = null;
            try {
                userInput =
                        new BufferedReader(new InputStreamReader(new FileInputStream(
                                SetProperties.getProperty(
                                        "RunnerUserReasonFile"))));
            } catch (Exception exc) {
                LogErr.getInstance().ler("Error returned from opening RunnerUserReasonFile:", exc);
            }
            try {
                eventDetails = userInput.readLine();
                userInput.close();
            } catch (Exception exc) {
                LogErr.getInstance().ler("Error returned from reading RunnerUserReasonFile:", exc);
            }
            // The reason file is deleted once read, so a reason is reported for one shutdown only.
            reasonFile.delete();
        }
        // An empty reason file yields no line
        if (eventDetails == null) {
            eventDetails = "";
        }
        if (eventDetails.length() > 0) {
            // Keeps the text from <UserReason> up to but not including </EventDetails>; a line
            // without one of the tags is kept from its start or to its end. For example,
            // "<EventDetails><UserReason>x</UserReason></EventDetails>" gives
            // "<UserReason>x</UserReason>". The outer tags are added back below.
            int end = eventDetails.indexOf("</EventDetails>");
            eventDetails = eventDetails.substring(Math.max(eventDetails.indexOf("<UserReason>"), 0),
                    end > -1 ? end : eventDetails.length());
        }
        return "<EventDetails>" + "<ID>" + SNManager.getInstance().getSequenceNumber("System") + "</ID>" + eventDetails + "</EventDetails>";
    }

    public static void main(String[] args)
            throws Exception {
        // Log a shutdown event.
        Shutdown evnt = new Shutdown(new Date().getTime());
        // The event is logged before the planned-shutdown and last-downtime files are written.
        evnt.logEvent();

        // Create Planned Shutdown file.
        new newFile().create(SetProperties.getProperty(
                "RunnerPlannedDowntimeFile"));

        // Mark last downtime time.
        new newFile().setLastModified(SetProperties.getProperty(
                "RunnerLastDowntimeFile"), (new Date().getTime()));
    }
}
