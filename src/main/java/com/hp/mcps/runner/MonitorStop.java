/*
 * Represents a planned monitoring stop. The constructor marks planned downtime, removes the
 * no-up-event marker, and deletes the network, Oracle, ServiceGuard and user monitor state files,
 * so later heartbeats find no state to report. eventDetails takes the reason from the reason file
 * when one exists, otherwise from the constructor argument. It then creates the stop-sent marker
 * that Heartbeat.eventDetails later deletes.
 */
package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class MonitorStop extends AbstractEvent {

    String stopReason = "";
    public MonitorStop(long dateAsLong, String reason) throws Exception {
        super(dateAsLong);
        eventType = "Monitor Stop";
        stopReason = reason;
        new newFile().create(SetProperties.getProperty("RunnerPlannedDowntimeFile"));
        new File(SetProperties.getProperty("RunnerNoUpEventFile")).delete();
        
        //  network
        String directory = SetProperties.getProperty("RunnerNetDir");
        String directoryPrefix = directory + System.getProperty("file.separator");
        // Files are deleted before their directory because File.delete removes a directory only
        // when it is empty. Missing files just make delete return false.
        new File(directoryPrefix + "netInterfaces").delete();
        new File(directoryPrefix + "pingStates").delete();
        new File(directory).delete();
        
        //  oracle
        directory = SetProperties.getProperty("RunnerOracleDir");
        directoryPrefix = directory + System.getProperty("file.separator");
        new File(directoryPrefix + "dbs").delete();
        new File(directoryPrefix + "states").delete();
        new File(directory).delete();
        
        //  service guard
        directory = SetProperties.getProperty("RunnerSGDir");
        directoryPrefix = directory + System.getProperty("file.separator");
        new File(directoryPrefix + "packages").delete();
        new File(directoryPrefix + "states").delete();
        new File(directoryPrefix + "assigned").delete();
        new File(directoryPrefix + "cluster").delete();
        new File(directoryPrefix + "cluster_state").delete();
        new File(directoryPrefix + "nodes").delete();
        new File(directoryPrefix + "nodes_states").delete();
        new File(directory).delete();

        //  user defined monitors
        directory = SetProperties.getProperty("RunnerMonitorStateDir");
        // The user monitor state files are removed but the directory is kept, so
        // Heartbeat.checkUserMonitors later lists it as empty.
        String[] list = new File(directory).list();
        for (int i = 0; i < list.length; i++) {
            new File(directory + System.getProperty("file.separator") + list[i]).delete();
        }
    
    }
    String submitDataComment() {
        return "MONITOR STOP";
    }
        
	String eventDetails() {
        File file = new File(SetProperties.getProperty("RunnerMonitorReasonFile"));
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    SetProperties.getProperty("RunnerMonitorReasonFile"))));
            } catch (Exception e) {
                LogErr.getInstance().ler("Error returned from opening RunnerMonitorReasonFile:", e);
            }
            try {
                // Only the first line is used. An empty file makes readLine return null, which the
                // string concatenation below turns into the text "null".
                stopReason = br.readLine();
                br.close();
            } catch (Exception e) {
            	LogErr.getInstance().ler("Error returned from reading RunnerMonitorReasonFile:", e);
            }
            // The reason file is deleted after reading, so a given reason is reported for one stop
            // only.
            file.delete();
        }
        new newFile().create(SetProperties.getProperty("RunnerMonitorStopSentFile"));
        return "<EventDetails>" +
        	"<Reason>" + stopReason + "</Reason>" +
        	"</EventDetails>";
	}
}
