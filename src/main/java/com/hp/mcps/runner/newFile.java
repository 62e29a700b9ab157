package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * This class keeps a file time inside a file instead of using the file system time.
 *
 * It provides the following methods:<br>
 * <ul>
 * <li>setLastModified
 * <li>create
 * <li>lastModified
 * </ul>
 *
 */
public class newFile {
    static LogErr lerr = LogErr.getInstance();

    /**
     * This is the value, in ms, written by the next create; it is 0 unless setLastModified set it.
     */
    private long writeTime = 0;
    /**
     * Method to create a newFile containing the stored write time, which is then reset to 0.
     * Returns false if the file already exists.
     * @param      path - the path, and filename of the file to be created.
     */
    public boolean create(String path) {
        try {
            File f = new File(path);
            boolean doesFileExist = f.exists();
            // An existing file is left unchanged and writeTime is not reset.
            if(!doesFileExist) {
                LogFileWriter.getInstance().writeLog(path, (new Long(writeTime)).toString());
                // Reset so a later create without setLastModified writes 0.
                writeTime = 0;
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            lerr.ler("Error on newFile.create method for filename = " + path + " ", e);
            return false;
        }
        
    }

    /**
     * Method to create a newFile and set lastModified time
     * @param      path - the path, and filename of the file to set lastModified time.
     */
    public boolean setLastModified(String path, long time) {
        try {
            File f = new File(path);
            // delete's result is ignored; if the file remains, create returns false.
            f.delete();
        } catch (Exception e) {
            lerr.ler("Error on delete for setLastModified method for filename = " + path + " ", e);
            return false;
        }
        writeTime = time;
        return create(path);

        
    }

    /**
     * Method to returns the time from the lastModified file, or the current time if it can't be read
     * @param      path - the path, and filename of the file.
     */
   
    public static synchronized long lastModified(String path){
        File f = new File(path);

        // This is the fallback when the file is missing, unreadable or not a number: the current
        // time in ms.
        long lastModifiedTime = new Date().getTime();
        if (f.exists()) {
            BufferedReader stdin_in = null;
            String temp_string = "";
            try {
                stdin_in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            } catch (Exception e2) {
                lerr.ler("Error returned from newFile.lastModified for file: " + path + " ", e2);
                return lastModifiedTime;
            }
            try {
                temp_string = stdin_in.readLine();
                stdin_in.close();
            } catch (Exception e3) {
                lerr.ler("Error returned from reading File: " + path + " ", e3);
                return lastModifiedTime;
            }
            long time;
            try {
                // Only the first line is used. An empty file gives null, parseLong throws, and the
                // current time is returned.
                time = Long.parseLong(temp_string);
                lastModifiedTime = time;
            } catch(Exception e4) {
                lerr.ler("Error returned from lastModified parse.Long ", e4);
                return lastModifiedTime;
            }
        }
        return lastModifiedTime;
    }
}
