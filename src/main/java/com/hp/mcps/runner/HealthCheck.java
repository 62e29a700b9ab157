/*
 * Prints a Runner health report to standard output: a header, one status line per check, and an
 * overall verdict. main loads the properties and then runs the checks in a fixed order. Each check
 * that can fail returns 0 for OK or 2 for a problem, and main keeps the largest value seen. That
 * value starts from an optional status passed as the first argument. ReportTail turns the final
 * value into OK, WARNING, FAILING or UNKNOWN. A leading asterisk on a title marks a line that
 * shows a problem or an absent item.
 */
package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * HealthCheck.java
 * Checks the status of the Runner
 */

public class HealthCheck {

    /**
     * Adds dots to the title until it reaches RunnerHealthDescLen characters, then appends
     * "STATUS: " and prints with no newline, so the caller's println completes the line. With a
     * length of 10, "Kernel" (6 chars) becomes "Kernel....STATUS: ". A title already at or past
     * the length gets no dots.
     */
    private static void printTitle(String s) throws Exception {
        int HealthDescLen = Integer.parseInt(SetProperties.getProperty("RunnerHealthDescLen"));

        for (; s.length() < HealthDescLen; s = s + '.');
        s = s + "STATUS: ";
        System.out.print(s);
    }

    /**
     * Flags the check when any entry in RunnerLogDir is larger than twice RunnerFileMaxSize, and
     * returns 2 in that case, otherwise 0.
     */
    private static long TrimOK() throws Exception {
        long retVal = 0;
        String sRealPath = SetProperties.getProperty("RunnerLogDir");
        File RealDir = new File(sRealPath);
        String files[] = RealDir.list();
        // The limit is double the configured maximum. For example, 1000 gives a trim size of 2000.
        long tSize = Integer.parseInt(SetProperties.getProperty("RunnerFileMaxSize")) * 2;
        boolean TrimOK = true;
        long BiggestSize = 0;
        String filepath = "";
        String BigFile = "";

        for (int i = 0; i < files.length; i++) {
            filepath = sRealPath + System.getProperty("file.separator") + files[i];

            // Each oversized file overwrites BigFile and BiggestSize, so only the last oversized
            // entry in list order is reported.
            if (tSize < (new File(filepath)).length()) {
                TrimOK = false;
                BigFile = filepath;
                BiggestSize = (new File(filepath)).length();
            }
        }

        if (TrimOK) {
            printTitle("File Trimming");
            System.out.println("OK");
        } else {
            printTitle("*File Trimming");
            System.out.println("NOT OK - PROBLEM FOUND!");
            System.out.println("    " + BigFile + " size = " + BiggestSize + " trim size = " + tSize);
            retVal = 2;
        }

        return (retVal);
    }

    /**
     * The list holds title/status pairs followed by a final Long, which is the status this check
     * returns. With 5 elements, pairs (0,1) and (2,3) are printed and element 4 is returned.
     */
    private static long checkHistory(newLinkedList anytypeHistory) throws Exception {

        for (int i = 0; i < (anytypeHistory.size() - 1); i += 2) {
            printTitle((String) anytypeHistory.get(i));
            System.out.println(anytypeHistory.get(i + 1));
        }

        return ((Long) anytypeHistory.get(anytypeHistory.size() - 1)).longValue();
    }

    /**
     * RunnerHeartBeatInterval is in hours and is converted to milliseconds. For example, 2 gives
     * 7,200,000.
     */
    private static long checkErrorLog() throws Exception {
        long retVal = 0;
        int adjustTime = Integer.parseInt(SetProperties.getProperty("RunnerHeartBeatInterval")) * 1000 * 60 * 60;

        File ModifyFile = new File(SetProperties.getProperty("RunnerErrorFile"));

        // Both conditions must hold: the file has content and was modified within the last
        // interval. Older content, or a missing file (length 0), is reported as EMPTY.
        if ((ModifyFile.length() != 0) && (ModifyFile.lastModified() >= ((new Date().getTime()) - adjustTime))) {
            printTitle("*Runner Error Log");
            System.out.println("NOT EMPTY - PROBLEM FOUND!");
            retVal = 2;
        } else {
            printTitle("Runner Error Log");
            System.out.println("EMPTY");
        }

        return retVal;
    }

    /**
     * Here a missing file is the problem. If it exists, its modification time is shown.
     */
    private static long checkChangeFile() throws Exception {
        long retVal = 0;

        // Check to see if the flag exists
        File ModFile = new File(SetProperties.getProperty("RunnerChangeReportedFile"));

        if (ModFile.exists() == true) {
            printTitle("Change Reported/Check File");
            System.out.println("MODIFIED: " + new Date(ModFile.lastModified()));
        } else {
            printTitle("*Change Reported/Check File");
            System.out.println("ABSENT - PROBLEM FOUND!");
            retVal = 2;
        }
        return retVal;
    }

    /**
     * This line is informational only. A missing downtime file is printed as ABSENT but does not
     * change the overall status.
     */
    private static void checkDownFile() throws Exception {
        printTitle("Last Down File");

        if ((new File(SetProperties.getProperty("RunnerLastDowntimeFile"))).exists() == true) {
            System.out.println("MODIFIED: " +
                    new Date(newFile.lastModified(SetProperties.getProperty("RunnerLastDowntimeFile"))));
        } else {
            System.out.println("ABSENT");
        }

        return;
    }

    /**
     * A missing kernel file returns 2, and an existing one shows its modification time.
     */
    private static long checkKernel() throws Exception {
        long retVal = 0;
        File KernFile = new File(SetProperties.getProperty("RunnerKernelFileLocation"));

        if (KernFile.exists() == true) {
            printTitle("Kernel");
            System.out.println("MODIFIED: " + new Date(KernFile.lastModified()));
        } else {
            printTitle("*Kernel");
            System.out.println("ABSENT - PROBLEM FOUND!");
            retVal = 2;
        }
        return retVal;
    }

    /**
     * The path itself is the title. The method returns 0 whether or not the file exists, so an
     * absent file gets an asterisk but never raises the overall status.
     */
    private static long checkOKFile(String filepath) throws Exception {
        long retVal = 0;
        File TestFile = new File(filepath);

        if (TestFile.exists() == true) {
            printTitle(filepath);
            System.out.println("MODIFIED: " + new Date(TestFile.lastModified()));
        } else {
            printTitle("*" + filepath);
            System.out.println("ABSENT");
        }

        return retVal;
    }

    /**
     * The property name, not the path, is used as the title. The check fails (returns 2) when the
     * named file exists and passes when it is absent.
     */
    private static long checkNotFile(String propval) throws Exception {
        /* If the file does not exist everything is ok */
        long retVal = 0;

        File testfile = new File(SetProperties.getProperty(propval));

        if (testfile.exists() == true) {
            printTitle("*" + propval);
            System.out.println("PRESENT - PROBLEM FOUND!");
            System.out.println("    File last modified: " +
                    new Date((new File(SetProperties.getProperty(propval))).lastModified()));
            retVal = 2;
        } else {
            printTitle(propval);
            System.out.println("ABSENT");
        }

        return retVal;
    }

    /**
     * This prints whether the configured path exists. It is informational and has no return value.
     */
    private static void checkDir(String propval) throws Exception {

        printTitle(propval);

        if ((new File(SetProperties.getProperty(propval))).exists() == true) {
            System.out.println("PRESENT");
        } else {
            System.out.println("ABSENT");
        }
    }

    /**
     * Prints three informational lines. Monitoring counts as ENABLED only when RunnerSGMonitor is
     * exactly "True", because equals is case-sensitive.
     */
    private static void checkSG() throws Exception {

        printTitle("Serviceguard");

        if ((new File(SetProperties.getProperty("RunnerSG"))).exists() == true) {
            System.out.println("PRESENT");
        } else {
            System.out.println("ABSENT");
        }

        printTitle("Serviceguard Monitoring");

        if (SetProperties.getProperty("RunnerSGMonitor").equals("True")) {
            System.out.println("ENABLED");
        } else {
            System.out.println("DISABLED");
        }

        printTitle("Saved Serviceguard State");

        if ((new File(SetProperties.getProperty("RunnerSGDir"))).exists() == true) {
            System.out.println("PRESENT");
        } else {
            System.out.println("ABSENT");
        }
    }

    /**
     * Shows the oratab modification time, whether Oracle monitoring is set to exactly "True", and
     * whether the saved-state directory exists. None of these affect the overall status.
     */
    private static void checkOracle() throws Exception {
        printTitle("Oracle - oratab file");

        File oratabfile = new File(SetProperties.getProperty("RunnerOracleOratab"));

        if (oratabfile.exists() == true) {
            System.out.println("MODIFIED: " + new Date(oratabfile.lastModified()));
        } else {
            System.out.println("ABSENT");
        }

        printTitle("Oracle Monitoring");

        if (SetProperties.getProperty("RunnerOracleMonitor").equals("True")) {
            System.out.println("ENABLED");
        } else {
            System.out.println("DISABLED");
        }

        printTitle("Saved Oracle State");

        if ((new File(SetProperties.getProperty("RunnerOracleDir"))).exists() == true) {
            System.out.println("PRESENT");
        } else {
            System.out.println("ABSENT");
        }
    }

    /**
     * The network monitoring flag follows the same exact-"True" rule, and the saved-state check
     * only tests that the path exists.
     */
    private static void checkNet() throws Exception {

        printTitle("Network Monitoring");

        if (SetProperties.getProperty("RunnerNetMonitor").equals("True")) {
            System.out.println("ENABLED");
        } else {
            System.out.println("DISABLED");
        }

        printTitle("Saved Network State");

        if ((new File(SetProperties.getProperty("RunnerNetDir"))).exists() == true) {
            System.out.println("PRESENT");
        } else {
            System.out.println("ABSENT");
        }
    }

    /**
     * The file checked is RunnerMC3Conf inside RunnerMC3Dir, joined with the platform separator.
     */
    private static void checkMC3() throws Exception {
        printTitle("MC3");

        String FileName = SetProperties.getProperty("RunnerMC3Dir") + System.getProperty("file.separator") +
                SetProperties.getProperty("RunnerMC3Conf");

        if ((new File(FileName)).exists() == true) {
            System.out.println("PRESENT");
        } else {
            System.out.println("ABSENT");
        }
    }

    /**
     * Prints the configured value unchanged, with no validation.
     */
    private static void checkTransportType() throws Exception {
        printTitle("Transport Type");

        System.out.println(SetProperties.getProperty("RunnerTransportType"));
    }

    /**
     * The result tells main whether to run the collection check and to send the health event. Both
     * depend on the submit script existing.
     */
    private static boolean checkChorus() throws Exception {
        String SubmitFile = SetProperties.getProperty("RunnerSubmitScriptDir") +
                System.getProperty("file.separator") + SetProperties.getProperty("RunnerSubmitScript");
        printTitle("Chorus Client");
        if (new File(SubmitFile).exists() == true) {
            System.out.println("PRESENT");
            return true;
        } else {
            System.out.println("ABSENT");
            return false;
        }
    }

    /**
     * Returns 0 when real-time transport is off or the collect file disappears in time, and 2 when
     * it is still present after the wait.
     */
    private static long checkCollection() throws Exception {
        long retVal = 0;
        int tempV = 0;

        printTitle("Runner Real Time Transport");

        // Only the exact value "Real" enables the wait. Any other value reports DISABLED and
        // returns 0.
        if (SetProperties.getProperty("RunnerDataTransport").equals("Real")) {
            System.out.println("ENABLED");

            int RunnerMaxSecTime = Integer.parseInt(SetProperties.getProperty("RunnerMaxCollectProcessTime"));

            File CollFile = new File(SetProperties.getProperty("RunnerCollectFile"));

            // The loop polls once a second for the collect file to disappear, for at most
            // RunnerMaxCollectProcessTime seconds.
            while (CollFile.exists() && (tempV < RunnerMaxSecTime)) {
                tempV = tempV + 1;
                Thread.sleep(1000);
            } // while

            // The counter is below the limit only if the file vanished early. With a limit of 30,
            // a file gone after 3 polls leaves tempV at 3, which is PROCESSED. A file still
            // present after 30 polls leaves tempV at 30, which is NOT PROCESSED. With a limit of 0
            // the loop never runs, and 0 < 0 is false, so the result is NOT PROCESSED.
            if (tempV < (RunnerMaxSecTime)) {
                // did not time out
                printTitle("Runner Collection File");
                System.out.println("PROCESSED");
                retVal = 0;
            } else {
                printTitle("*Runner Collection File");
                System.out.println("NOT PROCESSED - PROBLEM FOUND!");
                System.out.println("   Last Modified: " + new Date(CollFile.lastModified()) + " size = " +
                        CollFile.length());
                retVal = 2;
            } // if
        } else {
            printTitle("Runner Collection File");
            System.out.println("DISABLED");
            retVal = 0;
        } // if
        return retVal;
    }

    /**
     * Builds a TestEvent stamped with the current time in milliseconds. The boolean from logEvent
     * alone decides between SENT and a status of 2.
     */
    private static long SendHealth() throws Exception {
        long retVal = 0;
        Date now = new Date();

        TestEvent te = new TestEvent(now.getTime());

        if (te.logEvent()) {
            printTitle("Health Event");
            System.out.println("SENT");
        } else {
            printTitle("*Health Event");
            System.out.println("ERROR SENDING - PROBLEM FOUND!");
            retVal = 2;
        }

        return retVal;
    }

    /**
     * The type is spliced into the property name, so "Hard" reads RunnerHardwareListFile and
     * "Soft" reads RunnerSoftwareListFile. The allowed age is interval plus slop, in seconds,
     * times 1000. For example, 3600 + 300 gives 3,900,000 ms. A file older than that, or a missing
     * file, returns 2.
     */
    private static long checkHSFile(String type) throws Exception {
        // if this fails to be newer than (hsinervall + slop time ) * 1000 (and exist)
        // we a have a problem

        long retVal = 0;

        int HeartBeatTime = (Integer.parseInt(SetProperties.getProperty("RunnerHSInterval")) +
                Integer.parseInt(SetProperties.getProperty("RunnerSlopTime"))) * 1000;

        String HS = SetProperties.getProperty("Runner" + type + "wareListFile");
        Date now = new Date();

        long now_n = now.getTime();

        File hsfile = new File(HS);

        if (hsfile.exists() == true) {
            if ((now_n - hsfile.lastModified()) > HeartBeatTime) {
                // whoops over the time but exists
                printTitle("*" + type + "ware listing File");
                System.out.println("OLD - PROBLEM FOUND!");
                System.out.println("    MODIFIED: " + new Date(hsfile.lastModified()));
                retVal = 2;
            } else {
                // everything is ok
                printTitle(type + "ware listing File");
                System.out.println("MODIFIED: " + new Date(hsfile.lastModified()));
                retVal = 0;
            }
        } else {
            // whoops does not exists
            printTitle("*" + type + "ware listing File");
            System.out.println("DOES NOT EXIST - PROBLEM FOUND!");
            retVal = 2;
        }
        return retVal;
    }

    /**
     * Works like checkHSFile but uses RunnerTimeStampInterval and RunnerTimeStampFile. A current
     * file prints CURRENT instead of its modification time.
     */
    private static long checkTSFile() throws Exception {
        // if this fails to be newer than (tsinterval + slop time)) * 1000 (and exist)
        // we a have a problem

        long retVal = 0;

        int intervalTime = (Integer.parseInt(SetProperties.getProperty("RunnerTimeStampInterval")) +
                Integer.parseInt(SetProperties.getProperty("RunnerSlopTime"))) * 1000;

        String HS = SetProperties.getProperty("RunnerTimeStampFile");
        Date now = new Date();

        long now_n = now.getTime();

        File hsfile = new File(HS);

        if (hsfile.exists() == true) {
            if ((now_n - hsfile.lastModified()) > intervalTime) {
                // whoops over the time but exists
                printTitle("*Time Stamp File");
                System.out.println("OLD - PROBLEM FOUND!");
                System.out.println("    MODIFIED: " + new Date(hsfile.lastModified()));
                retVal = 2;
            } else {
                // everything is ok
                printTitle("Time Stamp File");
                System.out.println("CURRENT");
                retVal = 0;
            }
        } else {
            // whoops does not exists
            printTitle("*Time Stamp File");
            System.out.println("DOES NOT EXIST - PROBLEM FOUND!");
            retVal = 2;
        }

        return retVal;
    }

    /**
     * Tests free disk space by writing a scratch file named SpaceCheck into the log directory. Any
     * write that throws IOException marks the check as failed.
     */
    private static long checkSpace() throws Exception {

        long retVal = 0;
        String fname =
                SetProperties.getProperty("RunnerLogDir") + System.getProperty("file.separator") + "SpaceCheck";
        DataInputStream dif = new DataInputStream(new FileInputStream(SetProperties.getProperty("RunnerJarFile")));
        DataOutputStream dof = new DataOutputStream(new FileOutputStream(fname));

        String dataLine = "";
        // Each line read from the jar file is written ten times. The scratch file therefore grows
        // to about ten times the jar's size, less the line terminators that readLine drops.
        int count = 10;
        boolean spaceOK = true;

        while ((dataLine = dif.readLine()) != null) {
            for (int i = 0; i < count; i++) {
                try {
                    dof.writeBytes(dataLine);
                } catch (IOException ioe) {
                    // The loops keep going after a failed write, so a single failure is enough to
                    // fail the check and later writes are still attempted.
                    spaceOK = false;
                } // try
            } // for i
        } // while
        dif.close();
        dof.close();

        // The scratch file is removed before the result is printed, so the test leaves no data
        // behind.
        new File(fname).delete();

        if (spaceOK) {
            printTitle("Runner Available Disk Space");
            System.out.println("OK");
            retVal = 0;
        } else {
            printTitle("*Runner Available Disk Space");
            System.out.println("FAILED - PROBLEM FOUND!");
            retVal = 2;
        }

        return retVal;
    }

    /**
     * Prints the report header. If the local host lookup throws, the system name and IP address
     * print as a single space.
     */
    private static void ReportHeader() throws Exception {
        System.out.println("");
        System.out.println("           Runner Health Check Report");
        System.out.println("Report Created: " + new Date());
        System.out.println("Runner Version: " + SetProperties.getProperty("RunnerVersion"));

        String AddreLine = " ";
        String laddr = " ";

        try {
            InetAddress addr = InetAddress.getLocalHost();
            AddreLine = addr.getHostName();
            laddr = addr.getHostAddress();

        } catch (Exception e) {
            // host name and address stay blank
        }

        System.out.println("System: " + AddreLine);
        System.out.println("IP Address: " + laddr);
        System.out.println("===================================================");
    }

    /**
     * Maps the final status to a verdict. No check in this class returns 1. A WARNING can come
     * only from the first argument or from the value at the end of the event history list.
     */
    private static void ReportTail(long retVal) throws Exception {
        System.out.println("===================================================");
        if (retVal == 0) {
            System.out.print("Runner Overall Health is: ");
            System.out.println("OK");
            (new newFile())
                    .create(SetProperties.getProperty("RunnerHealthOKFile"));
        } else if (retVal == 1) {
            System.out.print("*Runner Overall Health is: ");
            System.out.println("WARNING");
        } else if (retVal == 2) {
            System.out.print("*Runner Overall Health is: ");
            System.out.println("FAILING");
            System.out.println("");
            System.out.println("");
            System.out.println("A potential problem has been detected.");
            System.out.println("Check the Runner documentation for an an explanation of the problem(s).");
            System.out.println("The Runner documentation also contains a trouble shooting section.");
            System.out.println("If you need assistance run the support utility: /opt/runner/bin/support.sh");
            System.out.println("Send the file generated: /tmp/support along with your problem, ");
            System.out.println("question or concern to support@runner.example");
            System.out.println("");
        } else {
            System.out.print("*Runner Overall Health is: ");
            System.out.println("UNKNOWN");
        }

    }

    /**
     * The order of calls matters. setProperties must run first because every check reads its
     * settings through SetProperties, and ReportTail must run last because it needs the final
     * combined status.
     */
    public static void main(String[] args) throws Exception {
        SetProperties.setProperties();

        long retVal = 0;
        long rv = 0;

        ReportHeader();

        // Exactly one argument prints usage and exits with code 1. No arguments starts the status
        // at 0. Two or more arguments echo every argument after the first and use the first as the
        // starting status.
        if (!(args.length == 1)) {
            if (args.length > 1) {
                for (int tmpvar = 1; tmpvar < args.length; tmpvar++)
                    System.out.println(args[tmpvar]);
                retVal = Integer.parseInt(args[0]);
            }
        } else {
            System.out.println("Usage: java runner.HealthCheck [return value  String], [String] ...");
            System.exit(1);
        }

        checkTransportType();

        // The collection check and the health event run only when the submit script exists.
        if (checkChorus()) {

            rv = checkCollection();
            // Each check is combined by taking the maximum, so once a 2 is seen the status stays
            // at 2.
            if (rv > retVal) {
                retVal = rv;
            }

            // delete returns true only if the no-send test file existed and was removed. That
            // file's presence therefore skips sending the health event once, and the file is used
            // up in the process.
            if (!new File(SetProperties.getProperty("RunnerNoSendTestFile")).delete()) {
                rv = SendHealth();
                if (rv > retVal) {
                    retVal = rv;
                }
            }

        } // if chorus

        // make sure the no-send test file does not exist
        // when there is no submit script
        new File(SetProperties.getProperty("RunnerNoSendTestFile")).delete();

        // This runs after the no-send file is deleted unconditionally. That deletion clears the
        // flag even when the submit script is absent and the block above was skipped.
        rv = checkSpace();
        if (rv > retVal) {
            retVal = rv;
        }

        rv = checkErrorLog();
        if (rv > retVal) {
            retVal = rv;
        }

        // These calls print information only, and their results never affect retVal.
        checkSG();
        checkOracle();
        checkNet();
        checkMC3();

        checkDir("RunnerCrashDir");

        checkDir("RunnerTombstoneDir");

        rv = checkKernel();
        if (rv > retVal) {
            retVal = rv;
        }

        // The SAM log and LumpSendLast files go through checkOKFile, which always returns 0. Their
        // absence is shown but does not change the status.
        rv = checkOKFile(SetProperties.getProperty("RunnerSAMLogFile"));
        if (rv > retVal) {
            retVal = rv;
        }

        rv = checkOKFile(SetProperties.getProperty("RunnerLumpSendLast"));
        if (rv > retVal) {
            retVal = rv;
        }

        rv = checkChangeFile();
        if (rv > retVal) {
            retVal = rv;
        }

        checkDownFile();

        // The hardware and software listing files are each checked for existence and age against
        // the same interval plus slop limit.
        rv = checkHSFile("Hard");
        if (rv > retVal) {
            retVal = rv;
        }

        rv = checkHSFile("Soft");
        if (rv > retVal) {
            retVal = rv;
        }

        // Each of these three files is a problem when present. A planned downtime file or a reason
        // file left behind raises the status to 2.
        rv = checkNotFile("RunnerPlannedDowntimeFile");
        if (rv > retVal) {
            retVal = rv;
        }

        rv = checkNotFile("RunnerUserReasonFile");
        if (rv > retVal) {
            retVal = rv;
        }

        rv = checkNotFile("RunnerMonitorReasonFile");
        if (rv > retVal) {
            retVal = rv;
        }

        // The history list supplies both its own title/status lines and a status value, which is
        // combined like any other check.
        rv = checkHistory(ReadEventHistory.readFile(false));
        if (rv > retVal) {
            retVal = rv;
        }

        rv = TrimOK();
        if (rv > retVal) {
            retVal = rv;
        }

        // The time stamp file is checked last, just before the status is turned into the final
        // verdict.
        rv = checkTSFile();
        if (rv > retVal) {
            retVal = rv;
        }

        ReportTail(retVal);

    } // main
}
