package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * <p><b>Function:</b>
 * <p>Take milliseconds since January 1, 1970, 00:00:00 GMT as
 * its input and print out its date and time as defined by the time
 * zone.
 * <p>In
 * addition if nothing is passed in on the command line this program
 * will read its milliseconds input from StdIn.
 * This routine can be used as a filter on the command line.
 */
public class TimeConvert {
    static InputStream stdin = new FileInputStream(FileDescriptor.in);
    static BufferedReader bstdin =
            new BufferedReader(new InputStreamReader(stdin));

    public static void main(String[] args)
            throws Exception {
        SetProperties.setProperties();
        String inVal = "";
        if (args.length > 0) {
            inVal = args[0];
        } else {
            // Reads one line only. Empty input gives null, and parseLong then throws.
            inVal = bstdin.readLine();
        }
        // Input is epoch milliseconds; for example, 0 prints the start of the epoch in the default
        // time zone.
        System.out.println(new java.util.Date(Long.parseLong(inVal)));
    }
}
