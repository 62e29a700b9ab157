package com.hp.mcps.runner;

/**
 * <p><b>Function:</b>
 * <p>This is used to write trace information in two ways.  First
 * via tr(String details), which always traces at the level given
 * by the RunnerTraceLevelFull property.  Second via
 * trace(String traceLevelStr, String details), which takes the
 * name of the trace level property to use.
 */
public class Trace {
    /**
     * Our refrence to ourself.
     */
    private static Trace instance = null;

    /**
     * A private constructor. This is how we do singletons in java.
     */
    private Trace() {
    }

    /**
     * The standard entry point for this factory. Returns a single
     * instance of this class.
     */
    public static synchronized Trace getInstance() {
        // Lazily created. The synchronized method keeps two threads from creating two instances.
        if (null == instance) {
            instance = new Trace();
        }
        return instance;
    }


    /**
     * Write a tracing output to the trace file.
     *
     * @param details Trace information to be written
     */
    public synchronized void tr(String details) {
        try {
            // Trace failures are dropped, so tr never throws into the caller.
            trace("RunnerTraceLevelFull", details);
        } catch (Exception exc) {
            // Ignore
        }
    }

    /**
     * Write a tracing output to the trace file.
     *
     * @param traceLevelStr Name of property in the property Hashtable that
     *                      contains the value of this trace level.
     * @param details       Trace information to be written
     */
    public synchronized void trace(String traceLevelStr, String details)
            throws Exception {
        // In case this gets called without setProperties
        // being set first.
        SetProperties.setProperties();
        // Writes when RunnerTraceLevel is at least the named level. For example, RunnerTraceLevel
        // 3 writes entries whose level property is 1 to 3. Both values must be integers or
        // parseInt throws.
        if (Integer.parseInt(SetProperties.getProperty("RunnerTraceLevel")) >=
                Integer.parseInt(SetProperties.getProperty(traceLevelStr))) {
            // Write the file and line with each line
            LogFileWriter lfw = LogFileWriter.getInstance();
            LogLine logLine = LogLine.getInstance();
            lfw.writeLog(SetProperties.getProperty("RunnerLogFile"),
                    logLine.toString(details));
        }
    }
}
