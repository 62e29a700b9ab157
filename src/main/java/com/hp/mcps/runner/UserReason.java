/*
 * Records why the system went down, and whether the downtime was planned, either from the
 * command-line arguments or by prompting on standard input, then writes both as one small XML
 * record to the file named by the RunnerUserReasonFile property. main loads the properties, then
 * either parses the arguments or runs two prompt loops: first a numbered cause menu, then a P/U
 * question. Every prompt polls stdin through waitForInput, so an unattended console times out
 * instead of blocking. The retry count caps each loop, and saveReason writes the result.
 */
package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class queries the user for the reason for system downtime.  It writes this reason to the file
 * named by the RunnerUserReasonFile property.
 *
 */
public class UserReason {

    /** Array of reasons to make selection easier.  the index is the option number */
    static String[] causeCodes = {
        "Hardware failure",
        "OS failure",
        "Application failure",
        "Middleware failure",
        "Patch/Software installation",
        "Kernel reconfiguration",
        "Hardware upgrade/installation",
        "Hardware reconfiguration",
        "Scheduled reboot",
        "Other scheduled maintenance",
        "System backup",
        "Environment Failure",
        "Enter your own reason:"

    };


    /**
     * The raw stream is kept so available() can be polled without blocking, while bstdin reads
     * whole lines from the same descriptor.
     */
    static InputStream stdin = new FileInputStream(FileDescriptor.in);
    static BufferedReader bstdin = new BufferedReader(new InputStreamReader(stdin));

    /**
     * Returns once input is waiting or once the timeout has passed; for example, an interval of
     * 500 ms and a timeout of 30 s allow at most 60 sleeps.
     */
    private static void  waitForInput() throws Exception {
        int sleepTime = Integer.parseInt(SetProperties.getProperty("RunnerUserReasonInterval"));
        int maxTime = Integer.parseInt(SetProperties.getProperty("RunnerUserReasonTimeout")) * 1000; //timeout property is in seconds
        int curTime = 0;
        while ((stdin.available() == 0) && (curTime < maxTime)) {
            Thread.sleep(sleepTime);
            curTime += sleepTime;
        }
    }

    private static void printHeader() {
        System.out.println("");
        System.out.println("Please report the system downtime reason.");
        System.out.println("Enter the number corresponding to the cause and press Enter.");
        System.out.println("");

        // The printed number is the array index, so with 13 entries the free-text option is number
        // 12.
        for(int i=0; i < causeCodes.length; i++) {
            System.out.println(i + ". " + causeCodes[i]);
        }
        System.out.println("");

    }

    private static void printPlannedHeader() {
        System.out.println("");
        System.out.println("Please mark this downtime as planned or unplanned");
        System.out.println("by entering P or U"); 
        System.out.println("");
    }
    /**
     * Maps P/p/Y/y to P and U/u/N/n to U; any other value, including empty, leaves out the Planned
     * element. The file is deleted first so the record starts a fresh file.
     */
    private static void saveReason(String reason, String planned) throws Exception {
        String outPlanned = "";
        if(planned.equals("P") || planned.equals("p") || planned.equals("Y") || planned.equals("y")) {
             outPlanned = "P";
        } else if(planned.equals("U") || planned.equals("u") || planned.equals("N") || planned.equals("n")) {
            outPlanned = "U";
        }
        if(outPlanned.length() > 0) outPlanned = "<Planned>" + outPlanned + "</Planned>";
        String filename = SetProperties.getProperty("RunnerUserReasonFile");
        File f = new File(filename);
        f.delete();
        // The & is replaced first, so the ampersands added by &lt; and &gt; are not escaped twice;
        // "a<b" becomes "a&lt;b".
        LogFileWriter.getInstance().writeLog(filename, "<EventDetails><UserReason>" + reason.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</UserReason>" + 
                                              outPlanned + "</EventDetails>");
    }
    public static void main(String args[]) throws Exception {
        SetProperties.setProperties();
        
        String reason = "No Valid Input";
        String planned = "";
        if(args.length > 0) {
            // For example, the arguments "Disk swap U" give planned "U" and reason "Disk swap".
            int startOfDesc = args.length -1; // last parameter may be P, Y, U, N (either case)
            if(args[startOfDesc].equals("P") || args[startOfDesc].equals("p") || args[startOfDesc].equals("Y") || args[startOfDesc].equals("y") || args[startOfDesc].equals("N") || args[startOfDesc].equals("n") || args[startOfDesc].equals("U") || args[startOfDesc].equals("u")) {
                planned = args[startOfDesc];
                startOfDesc--;
            }
            
            // When the only argument is the flag, startOfDesc is -1 and the default reason is
            // kept.
            if(startOfDesc > -1) reason = ""; // if we have a description, clear reason
            // Arguments are prepended from last to first, which leaves a trailing space that trim
            // removes.
            for(int i=startOfDesc; i > -1;i--) {
                reason = args[i] + " " + reason;
            }
            reason = reason.trim();
        } else {
            String input = "";

            int tries = 0;
            int response = -1;
            // The same retry limit bounds both the cause loop and the planned loop.
            int maxTries = Integer.parseInt(SetProperties.getProperty("RunnerUserReasonRetry"));
            while((tries < maxTries) && (response < 0)) {
                tries++;
                printHeader();
                waitForInput();
                // Setting the response to the array length ends the loop, and it matches neither
                // branch below, so the default reason remains.
                if(stdin.available() == 0) { // timed out: ends the loop and keeps the default reason
                    response = causeCodes.length;
                } else {
                    input = bstdin.readLine();

                    try {
                        // A parse failure leaves the response at -1, which triggers the invalid
                        // message and another try.
                        response = Integer.parseInt(input);
                    } catch(Exception e) { // Integer.parseInt will throw exception if all aren't digits
                    }

                    if((response >= causeCodes.length) || (response < 0)) {
                        response = -1;
                        System.out.println(input + " Not a valid option.");
                    }
                }
            }

            // Indices 0 to length-2 are fixed reasons; only the last index asks for free text.
            if((response > -1) && (response < causeCodes.length-1)) {
                reason = causeCodes[response];
            } else if(response == causeCodes.length-1) {
                System.out.print("");
                System.out.print("Enter your reason now: ");
                        
                waitForInput();
                // If the free-text prompt times out, the default reason stays.
                if(stdin.available() > 0) {
                    input = bstdin.readLine();
                    reason = input;
                }
                System.out.print("");
            }

            tries = 0;
            while((tries < maxTries) && planned.length() == 0) {
                tries++;

                printPlannedHeader();
                waitForInput();
                // A timeout still uses up a try, because tries was incremented first.
                if(stdin.available() == 0) continue;
                input = bstdin.readLine();
                if(input.equals("P") || input.equals("p") || input.equals("Y") || input.equals("y")) {
                        planned = "P"; 
                } else if(input.equals("U") || input.equals("u") || input.equals("N") || input.equals("n")) {
                        planned = "U"; 
                } else {
                    System.out.println(input + " Not a valid option.");
                    planned = "";
                }
            
            }
        }
        // In interactive mode planned is already P, U or empty; on the argument path saveReason
        // normalises the raw flag.
        saveReason(reason, planned);

    }

}
