package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

/**
 * <p><b>Function:</b>
 * <p>Read and save properties from a value pair file specified by the user
 * as a JVM parameter at invocation time.
 * <p>Example: jre -D RunnerValuePairFile=src/PsRunner-v1.conf
 * -classpath... etc.
 */
public class SetProperties {
    private static boolean hasRun = false;

    private static boolean debug = false;

    /**
     * Shared by all callers. Keys from a monitor file carry the monitor name as a prefix, so
     * "Frequency" in monitor Disk is stored as "DiskFrequency".
     */
    private static Hashtable propertyValues = new Hashtable();

    static LogErr lerr = LogErr.getInstance();


    /**
     * Get property by key from the Hashtable that was created during the
     * parsing of the input file.
     * <p>If an error occurs "" is returned.
     *
     * @param key key into the value pair Hashtable containing value pairs
     *            from the value pair input file.  If an unknown key is given
     *            null will be returned.
     * @return String value corresponding to the key value.
     */
    public static synchronized String getProperty(String key) {
        // Hashtable.get returns null for an unknown key, so callers get null in that case. "" is
        // left only when the lookup throws, as it does for a null key.
        String retVal = "";
        try {
            retVal = (String) propertyValues.get(key);
        } catch (Exception exc) {
            lerr.ler("Error returned from get of " + key + " ", exc);
        }
        return retVal;
    }

    /**
     * Read System property RunnerValuePairFile and open the passed value
     * in as a file in readable format.  Then read the file line-by-line and
     * parse value/pair commands out of each line, Key=Value and store the
     * values into a Hashtable.
     * <p>In addition a single boolean value will be set with a key of AlreadySet
     * if this routine has been run once.
     *
     * @throw Exception Error processing input file.
     */
    public static synchronized void setProperties()
            throws Exception {
        if (propertyValues.get("AlreadySet") != null)
            return;
        // to have a trace during all of this:
        debug = Boolean.getBoolean("Debug");
        // An empty monitor name means the main file's keys are stored without a prefix.
        parseConfig("", System.getProperty("RunnerValuePairFile"));
        // Mark properties has already been read.
        propertyValues.put("AlreadySet", "true");
    }

    /**
     * Read the given monitor value pair file line-by-line, parse
     * Key=Value pairs out of each line and store the values into the
     * Hashtable with each key prefixed by the monitor name.
     *
     * @param monName       Monitor Name value.
     * @param valuePairfile Monitor Value Pair File name.
     * @throw Exception Error processing input file.
     */
    public static void setMonitorProperties(String monName,
                                            String valuePairfile)
            throws Exception {
        // Keys are stored as monName + key, so lookups must build the same concatenation.
        parseConfig(monName, valuePairfile);
    }

    /**
     * Parse the configuration file and store key value pairs in a Hashtable.
     * @param monName       Monitor Name.
     * @param valuePairfile Monitor Value Pair File name.
     * @throw Exception Error processing input file.
     */
    private static void parseConfig(String monName, String valuePairfile)
            throws Exception {
        // Make sure a value pair file was given
        if (null == valuePairfile) {
            System.out.println("Error: no value pair file was specified.");
            System.out.println("Specify value pair file at the command line");
            System.out.println("using the -D option.");
            System.out.println("\nExample: jre -D RunnerValuePairFile=< file" +
                    " location> -classpath... etc.");
            // Ends the whole JVM with status 1 instead of throwing, so no caller, monitor threads
            // included, gets an exception for a missing name or file.
            System.exit(1);
        }
        // Make sure value pair file exists
        if (!(new File(valuePairfile)).exists()) {
            System.out.println("Error: Value Pair File " +
                    valuePairfile + " does not exist.");
            System.exit(1);
        }
        if (debug) {
            System.out.println("Cfgfile->" +
                    valuePairfile + "<-");
        }
        // Open input file
        BufferedReader cfgOut = new BufferedReader(new FileReader(valuePairfile));
        // Read first line
        String cfgLine = cfgOut.readLine();
        //Loop through value pairs in a line and process
        while (null != cfgLine) {
            if (debug) {
                System.out.println("Read line->" +
                        cfgLine + "<-");
            }
            // if line is not a comment
            // and if it isn't a blank line
            // and if it has an '=' in it then
            // read values and add to the hash table.
            if ((cfgLine.indexOf("=") != -1) &&
                    (cfgLine.length() != 0) &&
                    (cfgLine.indexOf("#") == -1)) {
                if (debug) {
                    System.out.println("Index of = is: " +
                            cfgLine.indexOf("="));
                    System.out.println("Length of string is: " +
                            cfgLine.length());

                    System.out.println("key is->" +
                            cfgLine.substring(0, cfgLine.indexOf("=")) +
                            "<-");
                    System.out.println("value is->" +
                            cfgLine.substring(cfgLine.indexOf("=") + 1,
                                    cfgLine.length()) +
                            "<-");
                }
                // A '#' anywhere drops the whole line, so values cannot contain '#'. The split is
                // at the first '=': "a=b=c" gives key "a" and value "b=c". Nothing is trimmed, so
                // "a = b" gives key "a " and value " b". A later duplicate key overwrites the
                // earlier one.
                propertyValues.put(monName +
                                cfgLine.substring(0, cfgLine.indexOf("=")),
                        cfgLine.substring(cfgLine.indexOf("=") + 1,
                                cfgLine.length()));
                cfgLine = cfgOut.readLine();
            } else {
                cfgLine = cfgOut.readLine();
            }
        }
        cfgOut.close();
    }

}
