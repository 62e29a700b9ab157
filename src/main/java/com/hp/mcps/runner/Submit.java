package com.hp.mcps.runner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p><b>Function:</b>
 * <p>Submit collected data to the next step.
 */
public class Submit {

    static LogErr lerr = LogErr.getInstance();
    static Trace tr = Trace.getInstance();

    /**
     * Full path of the submit script.
     *
     * @return the submit script directory and name
     * @throws Exception if an unexpected, unintended or
     * un-permitted condition occurs
     */
    private String scriptName()
            throws Exception {
        return SetProperties.getProperty("RunnerSubmitScriptDir") +
                System.getProperty("file.separator") +
                SetProperties.getProperty("RunnerSubmitScript");
    }

    /**
     * Check whether data can be submitted.
     *
     * @return <b>true</b> if the submit script and collect file exist
     * and the data transport is Real, <b>false</b> otherwise
     * @throws Exception if an unexpected, unintended or
     * un-permitted condition occurs
     */
    private boolean submitOK()
            throws Exception {
        // If any of the three checks fails, SubmitData reports success without sending anything.
        if (((new File(scriptName())).exists()) &&
                ((new File(SetProperties.getProperty("RunnerCollectFile")))
                        .exists())
                && (SetProperties.getProperty("RunnerDataTransport").equals("Real")))
            return true;
        else
            return false;
    }

    /**
     * return a two digit string from a one digit string
     *
     * @return a two digit string
     */
    private String twoDigit(String digit1) {
        // Pads only a single character: "7" becomes "07", and longer strings pass through
        // unchanged.
        String retVal = digit1;
        if (digit1.length() == 1) {
            retVal = "0" + digit1;
        }
        return retVal;
    }

    /**
     * Create a compressed file of data to send.
     *
     * @return the full path and name of the package
     * @throws Exception if an unexpected, unintended or
     * un-permitted condition occurs
     */
    private String createSendPackage()
            throws Exception {
        tr.tr("Beginning createSendPackage");
        boolean retVal = true;
        int cnt = 0;
        int cnt2 = 0;
        // The MC3 commands need to be run before compression
        String mc3Dir = SetProperties.getProperty("RunnerMC3Dir") +
                System.getProperty("file.separator");
        String mc3Conf = mc3Dir + SetProperties.getProperty("RunnerMC3Conf");
        // Each helper command runs only if its file exists, and the second runs only if the first
        // succeeded. Both write into the log directory that is listed below, so they must run
        // before the package is built.
        if ((new File(mc3Conf)).exists()) {
            Exec mc3ConfExec = new Exec();
            retVal = mc3ConfExec.noOutputExec(mc3Conf +
                    " -outdir " +
                    SetProperties.getProperty("RunnerLogDir"));
        }

        String mc3Sid = mc3Dir + SetProperties.getProperty("RunnerMC3Sid");
        if ((retVal) && ((new File(mc3Sid)).exists())) {
            Exec mc3SidExec = new Exec();
            retVal = mc3SidExec.noOutputExec(mc3Sid +
                    " -outdir " +
                    SetProperties.getProperty("RunnerLogDir"));
        }

        Calendar cal = Calendar.getInstance();
        InetAddress addr = InetAddress.getLocalHost();
        // Name is rnr- followed by year, two-digit month, day, hour, minute, second, then host
        // name and .zip. Calendar.MONTH counts from 0, hence the +1.
        String packageName = SetProperties.getProperty("RunnerLogDir") +
                System.getProperty("file.separator") +
                "rnr-" +
                (new Integer(cal.get(Calendar.YEAR))).toString() +
                twoDigit((new Integer(cal.get(Calendar.MONTH) + 1)).toString()) +
                twoDigit((new Integer(cal.get(Calendar.DATE))).toString()) +
                twoDigit((new Integer(cal.get(Calendar.HOUR_OF_DAY))).toString()) +
                twoDigit((new Integer(cal.get(Calendar.MINUTE))).toString()) +
                twoDigit((new Integer(cal.get(Calendar.SECOND))).toString()) +
                addr.getHostName() +
                ".zip";
        tr.tr("PackageName->" + packageName + "<-");
        String logDir = SetProperties.getProperty("RunnerLogDir") +
                System.getProperty("file.separator");
        newLinkedList directoryFiles = new newLinkedList();
        // The collect file is always the first entry in the package.
        directoryFiles.add(logDir + "runnerCollect");

        // get the list of configuration files
        String[] listing = (new File(logDir)).list();

        for (cnt2 = 0; cnt2 < listing.length; cnt2++) {
            // Matches names that contain both "hps-" and ".cfg" anywhere, not only as prefix and
            // suffix.
            if ((listing[cnt2].indexOf("hps-") > -1) &&
                    (listing[cnt2].indexOf(".cfg") > -1)) {
                directoryFiles.add(logDir + listing[cnt2]);
            }
        }

        if (retVal) {
            try {
                BufferedInputStream inBuf = null;
                FileOutputStream dest = new FileOutputStream(packageName);
                ZipOutputStream out =
                        new ZipOutputStream(new BufferedOutputStream(dest));

                out.setMethod(ZipOutputStream.DEFLATED);
                byte data[] = new byte[2048];
                FileInputStream fi = null;

                for (cnt = 0; cnt < directoryFiles.size(); cnt++) {
                    tr.tr("Adding: " + directoryFiles.get(cnt));
                    fi = new FileInputStream((String) directoryFiles.get(cnt));
                    inBuf = new BufferedInputStream(fi, 2048);

                    // Entries are named by their full path, so the archive keeps the directory
                    // part.
                    ZipEntry zentry = new ZipEntry((String) directoryFiles.get(cnt));

                    out.putNextEntry(zentry);
                    int count;
                    while ((count = inBuf.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                    inBuf.close();
                }
                out.close();
            } catch (Exception exc) {
                tr.tr("Error creating zip Archive " + exc + " " + exc.getMessage());
                retVal = false;
            }
        }
        if (retVal)
            return packageName;
        else {
            (new File(packageName)).delete();
            // An empty string tells SubmitData that no package exists.
            return "";
        }
    }

    /**
     * Writes the key=value lines that the submit script is given through -p.
     */
    private void writePropFile(String configTypeCode)
            throws Exception {
        // Build property file for the submit script
        String propFile = SetProperties.getProperty("RunnerPropertyFile");

        // clean old property file out
        (new File(propFile)).delete();

        LogFileWriter lfw = LogFileWriter.getInstance();
        String lineSeparator = System.getProperty("line.separator");
        lfw.writeLog(propFile, "business=MCPS" + lineSeparator);
        java.util.Date dt = new java.util.Date();
        // collectionDate is in epoch milliseconds.
        lfw.writeLog(propFile, "collectionDate=" + dt.getTime() + lineSeparator);
        lfw.writeLog(propFile, "configTypeCode=" + configTypeCode + lineSeparator);
        lfw.writeLog(propFile, "deviceType=" + SetProperties.getProperty("RunnerHostHW") + lineSeparator);
        lfw.writeLog(propFile, "incidentType=config" + lineSeparator);
    }

    /**
     * Submit data to the next step.
     * <p>In the case of an unmonitored device or
     * in a case where no changes were seen there
     * is no data to send.  In this case a success
     * return code (<b>true</b>) will be set but no
     * package to send will be created.
     * <p>If a submit does occur and works the
     * collect file (runnerCollect) is moved to the
     * sent file (SetProperties.getProperty("RunnerCollectFileSent")).
     * This must not be done before a submit or no configurations
     * would ever be resent.  The sent version of the collect
     * file is checked to eliminate any data items from our current
     * view that were collected and sent in the last send.
     * <p>Submittal data is determined by this
     * routine and provided to the ISEE or FTP commands
     * which actually do the sends.
     *
     * @return <b>true</b> if successful, <b>false</b> otherwise
     * @throws Exception if an unexpected, unintended or
     * un-permitted condition occurs
     */

    public synchronized boolean SubmitData(String configName, String configTypeCode)
            throws Exception {
        boolean retVal = true;
        // Having nothing to submit counts as success; see the final else.
        if (submitOK()) {
            String sendPackage = createSendPackage();
            if (sendPackage.length() == 0)
                retVal = false;
            else {
                String transportType =
                        SetProperties.getProperty("RunnerTransportType");
                if (transportType.equals("ISEE")) {
                    writePropFile(configTypeCode);
                    // Run ISEE upload command
                    Exec submitExec = new Exec();
                    // The second argument is the name of the timeout property, not its value.
                    newLinkedList out =
                            submitExec.exec(scriptName() + " -p " + SetProperties.getProperty(
                                    "RunnerPropertyFile") + " -d " +
                                    sendPackage + " zip",
                                    "RunnerSubmitTimeout");
                    // A null result from the exec counts as a failed send.
                    if (out == null) {
                        retVal = false;
                    } else {
                        for (int cnt = 0; cnt < out.size(); cnt++) {
                            tr.tr("SubmitData Stdout: " + out.get(cnt));
                        }
                    }
                } else if (transportType.equals("FTP")) {
                    if (!(new FTP()).send(sendPackage))
                        retVal = false;
                } else {
                    lerr.ler("Unrecognized Transport Type->" +
                            transportType + "<-");
                    retVal = false;
                }

                // The collect file is moved to the sent file only after a successful send;
                // otherwise it could never be resent. The old sent file and the old packageSent
                // are removed before each rename, so only the latest copy is kept.
                if (retVal) {
                    (new File(SetProperties.getProperty(
                            "RunnerCollectFileSent"))).delete();
                    (new File(SetProperties.getProperty("RunnerCollectFile"))).renameTo(
                            new File(SetProperties.getProperty(
                                    "RunnerCollectFileSent")));
                    // Move the sent package to the "packageSent" file.
                    String packageSent =
                            SetProperties.getProperty("RunnerLogDir") +
                                    System.getProperty("file.separator") +
                                    "packageSent";
                    (new File(packageSent)).delete();
                    (new File(sendPackage)).renameTo(new File(packageSent));
                } else {
                    (new File(sendPackage)).delete();
                }
            }
        } else {
            retVal = true;
        }
        return retVal;
    }
}
