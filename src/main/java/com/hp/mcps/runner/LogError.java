/*
 * A command-line wrapper that logs its single argument as an error and exits with status 1 when
 * the argument count is wrong.
 */
package com.hp.mcps.runner;

public class LogError {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: java runner.LogError Details");
            System.exit(1);
        }
        LogErr.getInstance().logErr(args[0]);
    }
}
