package com.hp.mcps.runner;

/**
 * <p><b>Function:</b>
 * <p>This program is the main class for running trace
 * from shell scripts.
 */
public class Tracer {
    /**
     * Main method for Tracer.
     *
     * @param args String[] args an array of arguments in the format of:<br>
     * <ul>
     *  <li>args[0] - Trace Level Property
     *  <li>args[1] - Details to write to the trace file.
     * </ul>
     *
     * @throws Exception if an unexpected, unintended or
     *                   un-permitted condition occurs
     */
    public static void main(String[] args)
            throws Exception {
        // Exactly two arguments: the name of the trace level property, then the text.
        if (args.length != 2) {
            System.out.println("Usage: java runner.Tracer TraceLevel Details");
            System.exit(1);
        }
        Trace tr = Trace.getInstance();
        // Unlike tr, errors here propagate out of main.
        tr.trace(args[0], args[1]);
    }
}
