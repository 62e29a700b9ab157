package com.hp.mcps.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * <p><b>Function:</b>
 * <p>Run a user monitor command periodically and handle the
 * state it reports.  Handle state changes.
 */
public class TaskMonitor extends Thread {
    private String name = null;
    private String vpLoc = null;
    private String oldState = "";
    private String state = "";
    private String fileName = "";
    /**
     * Output lines of the last command run. Null when the exec returned nothing.
     */
    private newLinkedList ll = null;
    private String sleepTimeStr = "";
    Trace tr = Trace.getInstance();
    LogErr lerr = LogErr.getInstance();

    // Number of polls done
    long pollCycles = 0;
    String reason = "";
    String planned = "";

    /**
     * name is the last path segment of the value pair file, so "/etc/mon/Disk" gives "Disk". It
     * names both the state file and the property prefix.
     */
    public TaskMonitor(String name) {
        vpLoc = name;
        this.name = vpLoc.substring(vpLoc.lastIndexOf(System.getProperty("file.separator")) + 1);
    }

    /**
     * Write Monitor state to disk.
     *
     * @throws Exception if an unexpected, unintended or
     *                   un-permitted condition occurs
     */
    private void saveState()
            throws Exception {
        // The state is stored as a serialized String and read back by getOldState.
        ObjectOutputStream out =
                new ObjectOutputStream(new FileOutputStream(fileName));
        out.writeObject(state);
        out.close();
    }

    /**
     * Read Monitor state from disk.  Also at this time
     * we collect the timestamp to determine how long we
     * have been down.  Having done this we write
     * a DOWN event to ensure that we get an event
     * for the downtime case.
     * <p>Note that because of the disk file read in this
     * routine we need to do this initialization at the
     * thread start point.
     *
     * @throws Exception if an unexpected, unintended or
     *                   un-permitted condition occurs
     */
    private void getOldState()
            throws Exception {
        // One state file per monitor, named after the monitor.
        fileName = SetProperties.getProperty("RunnerMonitorStateDir") +
                System.getProperty("file.separator") +
                name;
        File f = new File(fileName);
        // if state file exists read state info from it
        if (f.exists()) {
            try {
                ObjectInputStream in =
                        new ObjectInputStream(new FileInputStream(fileName));
                oldState = (String) in.readObject();
                in.close();
            } catch (Exception exc) {
                lerr.ler("Error reading " + fileName + " ", exc);
                // An unreadable state file is deleted and oldState stays "", so the first poll is
                // logged as a change.
                f.delete();
            }

            String downFile =
                    SetProperties.getProperty("RunnerTimeStampFile");
            // Get last time that we were alive from the
            // runnerTimeStamp file and write out a DOWN event
            // if we are DOWN
            if ((new File(downFile)).exists()) {
                long downTime = newFile.lastModified(downFile);
                // If diff between now and last poll is greater
                // than the number of seconds between polls,
                // we are down
                if (((Integer.parseInt(
                        SetProperties.getProperty("RunnerCycleTime")) *
                        1000) <
                        (new java.util.Date().getTime() - downTime))) {
                    // With RunnerCycleTime 60, a gap of more than 60000 ms since the timestamp
                    // file was modified counts as down. A non-numeric cycle time throws out to
                    // run().
                    if (!oldState.equals("DOWN")) {
                        // Get the last planned shutdown file mod timestamp
                        // and do event logging work when down
                        long timeStampTime = newFile.lastModified(SetProperties.getProperty(
                                "RunnerLastDowntimeFile"));

                        // The DOWN event is dated from the last downtime file, not from now.
                        Event ie = new Event(timeStampTime,
                                "",
                                "DOWN",
                                name,
                                SetProperties.getProperty(
                                        "RunnerUserMonitorVersion"),
                                sleepTimeStr,
                                "System Down",
                                "");

                        ie.logEvent(true, false);
                        oldState = "DOWN";
                        // state is set too, so the first poll is compared against DOWN.
                        state = oldState;

                        // Write old state to disk
                        saveState();
                    }
                } else {
                    // Not down: the poll count resumes at RunnerStartCycles + 1.
                    pollCycles = Long.parseLong(
                            SetProperties.getProperty(
                                    "RunnerStartCycles")) + 1;
                }
            }
        } else {
            // Write a found event
            Event ie = new Event(new java.util.Date().getTime(),
                    "",
                    "FOUND",
                    name,
                    SetProperties.getProperty(
                            "RunnerUserMonitorVersion"),
                    sleepTimeStr,
                    "",
                    "");
            // No state file means a new monitor, so FOUND is logged. The state file is first
            // written when the first poll differs from "".
            ie.logEvent(true, false);
        }
    }

    /**
     * Determine the reason and planned state for a monitor.
     * At the current time this function does nothing, for
     * generic monitors we have no idea what the reason
     * and planned state is.
     */
    private void determineReasons() {
        reason = "";
        planned = "";
    }

    /**
     * Determine if state in monitor has changed, if so write
     * to disk and write an event.
     */
    private void stateChange() {
        // Check if state changed, if so log it.
        if (!state.equals(oldState)) {
            try {
                determineReasons();
                // oldState is updated before the event so the same state is not logged twice.
                oldState = state;
                // Write old state to disk
                saveState();
                Event ie = new Event(new java.util.Date().getTime(),
                        "",
                        state,
                        name,
                        SetProperties.getProperty(
                                "RunnerUserMonitorVersion"),
                        sleepTimeStr,
                        reason,
                        planned);

                ie.logEvent();
            } catch (Exception exc) {
                lerr.ler("Error returned for call in stateChange " +
                        "on User Monitor: " + name, exc);
            }
        }
    }

    /**
     * Make sure that we got good state data back from the
     * monitor parse it and process it.
     *
     * @throws Exception if an unexpected, unintended or
     *                   un-permitted condition occurs
     */
    private void processState()
            throws Exception {
        String tmpStr = "";
        // Only a single line reading UP or DOWN is accepted. Any other output becomes ERROR.
        if (ll == null) {
            state = "ERROR";
            lerr.ler("No output recieved from " + name + " User Monitor");
        } else if (ll.size() == 1) {
            tmpStr = (String) ll.get(0);
            if ((tmpStr.equals("UP")) || (tmpStr.equals("DOWN"))) {
                state = tmpStr;
            } else {
                lerr.ler("Invalid output recieved from " +
                        name + " User Monitor: " + "->" +
                        tmpStr + "<- we should only get " +
                        "UP or DOWN.");
                state = "ERROR";
            }
        } else {
            lerr.ler("Invalid output recieved from " +
                    name + " User Monitor, we got " + ll.size() +
                    " lines of output back, we should " +
                    "only get a single line with UP or " +
                    "DOWN, first line of output was " +
                    "->" + ll.get(0) + "<-");
            state = "ERROR";
        }
        stateChange();
    }

    /**
     * Inherited method for Thread that supports a Thread's
     * execution length requirements (ie, it runs forever).
     */
    public void run() {
        // A monitor named Example does nothing except sleep.
        if (!name.equals("Example")) {
            try {
                tr.tr("Start monitoring of User Monitor: " + name);
                // Load this monitor's value pairs, keyed by monitor name.
                SetProperties.setMonitorProperties(name, vpLoc);

                sleepTimeStr = SetProperties.getProperty(name + "Frequency");
                String timeoutStr = SetProperties.getProperty(name + "Timeout");
                long sleepTim = 0;
                long timeout = 0;
                try {
                    // Frequency is in seconds and is converted to ms here. Timeout is parsed only
                    // to check that it is positive; the exec is given the property names.
                    sleepTim = Long.parseLong(sleepTimeStr) * 1000;
                    timeout = Long.parseLong(timeoutStr);
                } catch (Exception exc) {
                    // OK not a number, fails in next test
                }
                String shellCmd = SetProperties.getProperty(name + "Command2Run");
                if (shellCmd != null) {
                    shellCmd = shellCmd.trim();
                }

                if (null == sleepTimeStr) {
                    lerr.ler("User Monitor Error for " + name + " Frequency must " +
                            "be defined");
                } else if (null == timeoutStr) {
                    lerr.ler("User Monitor Error for " + name + " Timeout must " +
                            "be defined");
                } else if (null == shellCmd) {
                    lerr.ler("User Monitor Error for " + name + " Command2Run must " +
                            "be defined");
                } else if (sleepTim <= 0) {
                    lerr.ler("User Monitor Error for " + name + " Frequency must " +
                            "be an integer value greater than zero, " +
                            "current value is: ->" + sleepTimeStr + "<-");
                } else if (timeout <= 0) {
                    lerr.ler("User Monitor Error for " + name + " Timeout must " +
                            "be an integer value greater than zero, " +
                            "current value is: ->" + timeoutStr + "<-");
                } else if (shellCmd.length() == 0) {
                    lerr.ler("User Monitor Error for " + name + " Command2Run must " +
                            "be a string with length greater than zero, " +
                            "current value is: ->" +
                            SetProperties.getProperty(name + "Command2Run") +
                            "<-");
                } else {
                    // Runs on the monitor thread after the checks. sleepTimeStr must already be
                    // set because the events record it.
                    getOldState();
                    long nowTim = (new java.util.Date()).getTime();
                    long timeTaken;
                    while (true) {
                        Exec exec = new Exec();
                        ll = exec.exec(name + "Command2Run",
                                name + "Timeout");

                        processState();

                        // timeTaken is capped so the sleep is never below 100 ms. With Frequency
                        // 60, a 65 s run sleeps 100 ms and a 20 s run sleeps 40 s.
                        timeTaken = ((new java.util.Date()).getTime() - nowTim);
                        if (timeTaken > sleepTim) {
                            timeTaken = sleepTim - 100;
                        }
                        Thread.sleep(sleepTim - timeTaken);
                        // Taken after the sleep, so each cycle is measured from its own start.
                        nowTim = (new java.util.Date()).getTime();
                        pollCycles++;
                    }
                }
            } catch (Exception e) {
                lerr.ler("Error returned for call on User Monitor: " +
                        name + " ", e);
                // Any exception ends polling, and ERROR is reported once.
                state = "ERROR";
                stateChange();
            }
            tr.tr("Stop monitoring of User Monitor: " + name);
        }
        try {
            // Parks the thread instead of letting run() return.
            Thread.sleep(Long.MAX_VALUE);
        } catch (Exception exc) {
            lerr.ler("Error returned from TaskMonitor sleep forever:", exc);
        }
    }
}
