/*
 * Generates a shell configuration script on standard output from a fixed table of settings. The
 * static table itemStrings holds one row per setting, and the constructor turns each row into a
 * ConfigItem kept in the shared static items array. setProperties picks a platform index from the
 * JVM's os.name property and stores it in the shared static osType. main must run the constructor
 * and setProperties before its loop, because the loop reads both items and osType. It then prints
 * a comment and an export line for each row in table order, followed by fixed shell logic that
 * chooses a hardware listing command and the Java launch command.
 */
package com.hp.mcps.runner;

/**
 * FILE: RunnerConfigItems.java
 * <P>
 * DESCRIPTION: This class is used to generate the runner.conf config file. The runner.conf is a
 * shell script which defines environment variables used by Runner.
 */
public class RunnerConfigItems {
	/**
	 * Shared across the class and replaced each time the constructor runs; after a run, items[i]
	 * is the ConfigItem built from itemStrings[i], so output order follows table order.
	 */
	private static ConfigItem[] items = null;
	/**
	 * Created lazily by setProperties when still null; main's own constructor call does not assign
	 * this field, so on that path setProperties constructs once more and items is replaced by an
	 * equivalent array.
	 */
	private static RunnerConfigItems instance = null;
	/**
	 * Checked first in setProperties; while it is false, every call goes on to recompute osType.
	 */
	private static boolean set = false;
	/**
	 * Platform index handed to ConfigItem.getDefault; it stays -1 until setProperties runs, which
	 * is why main calls setProperties before printing any defaults.
	 */
	private static int osType = -1;

	/**
	 * Private, so instances come only from this class's own setProperties and main. Because items
	 * is static, constructing rebuilds the shared array from the whole table rather than giving
	 * each instance its own copy.
	 */
	private RunnerConfigItems() {
		// Sized from the table, so adding or removing a row in itemStrings needs no change here.
		items = new ConfigItem[itemStrings.length];
		for (int i = 0; i < items.length; i++)
		{
			// Each row is passed whole: element 0 is the variable name, element 1 the description,
			// and the remaining elements are the default or defaults; which default reaches the
			// output for a given osType is decided inside ConfigItem.getDefault.
			items[i] = new ConfigItem(itemStrings[i]);
		}
	}

	/**
	 * Ensures items exists, then sets osType from the JVM's os.name property. Matching is a
	 * case-sensitive substring search, with Windows tested first, then Linux, and the HP-UX index
	 * as the fallback. For example, "Windows 2000" yields WIN_INDEX, "Linux" yields LNX_INDEX, and
	 * "HP-UX" or any other name such as "SunOS" yields HPX_INDEX.
	 */
	public static void setProperties() {
		if (set)
			return;
		// Builds the table-backed items only when no instance is held yet; later calls reuse the
		// array already built.
		if (instance == null)
			instance = new RunnerConfigItems();
		// Set before the tests so any name that matches neither check keeps the HP-UX index.
		osType = ConfigItem.HPX_INDEX;
		// os.name is one of the system properties the Java platform always defines, so indexOf
		// below is called on a real string.
		String name = System.getProperty("os.name");
		// indexOf is case sensitive, so a lower-case "windows" would not match here and would fall
		// through to the Linux test and then the default.
		if (name.indexOf("Windows") != -1) {
			osType = ConfigItem.WIN_INDEX;
		} else if (name.indexOf("Linux") != -1) {
			// Only reached when "Windows" is absent, so a name containing both words would still
			// get WIN_INDEX.
			osType = ConfigItem.LNX_INDEX;
		}
	}
	
	/**
	 * Holds the settings, one row per exported shell variable, in the order main prints them. Each
	 * row has at least three strings (name, description, default), and some have a second default.
	 * Names appear directly after export, so they must be valid shell variable names. A
	 * description must stay on one line, since main puts # only before its start. Literals joined
	 * with + are concatenated exactly, so any space between them must be written inside one of
	 * them. The trailing comma after the RunnerDepotDir default is an allowed initializer comma
	 * and adds no element.
	 */
	static String[][] itemStrings = {
			//     name, description, default(s)
			{"RunnerApplicationName", "This is the name of the application as it shows up under SD on  HP-UX", "Availability" },
			{"RunnerChangeDetectionInterval", "seconds.  The time period before the boot, during which a detected change would be considered the cause of the downtime.  This applies to dumps, tombstones and kernel changes", "86400" },
			{"RunnerCycleTime", "seconds.  Used to determine if the system has really had some downtime or if the application has just been cycled.  If the difference between current time and the modification date on the RunnerLastDowntimeFile is less than this time then we assume that runner has just been cycled.", "180" },
			{"RunnerDataTransport", "Must be Real for runner to initiate transport", "Real" },
			{"RunnerTransportType", "Should be set to either ISEE or FTP", "ISEE" },
			{"RunnerStartCycles", "number.  The number of poll cycles after startup that runner will assign a reason of system start to the change detected.  Default polling occurs every 30 seconds so a value of 10 means 5 minutes.", "10" },
			{"RunnerSGMonitor", "Must be True to monitor service guard", "True", "False" },
			{"RunnerNetDir", "The location where the last network state is saved.  The is used by Runner Network monitoring.", "/var/opt/runner/data/network" },
			{"RunnerNetMonitor", "Must be True to monitor the network.", "False" },
			{"RunnerNetVersion", "The version of the network monitor.", "1.0" },
			{"RunnerNetInterval", "seconds.  The amount of time between checks of the network", "30" },
			{"RunnerCurrentSystemInfo", "The location of a an MC3 file containing current system identify information.", "/var/opt/runner/logs/hps-csid.cfg" },
			{"RunnerDTReasonMonitor", "Must be True for Runner to check for possible downtime reasons.", "True" },
			{"RunnerDTSyslogMonitor", "Must be True for Runner to check for possible downtime reasons in syslog.", "True" },
			{"RunnerSGSyslogInterval", "Minutes.  The number of minutes before the last change that Runner will search in syslog for possible reasons.", "10" },
			{"RunnerSGSyslogFile", "The location of the syslog file to search in for possible change reasons.", "/var/adm/syslog/syslog.log" },
			{"RunnerSGSyslogSearchFile", "The location of the file containing the reasons to search for in syslog.", "/var/opt/runner/data/SGSyslogSearch" },
			{"RunnerSGConfigFile", "The location of the Serviceguard configuration file, if it doesn't exist, SG is not configured.", "/etc/cmcluster/cmclconfig" },
			{"RunnerDTSyslogInterval", "Minutes.  The number of minutes before the last system downtime that Runner will search in syslog for possible downtime reasons.", "30" },
			{"RunnerDTSyslogFile", "The location of the syslog file to search in for possible downtime reasons.", "/var/adm/syslog/OLDsyslog.log" },
			{"RunnerDTSyslogSearchFile", "The location of the file containing the reasons to search for in syslog.", "/var/opt/runner/data/DowntimeSyslogSearch" },
			{"RunnerDTCrashMonitor", "Must be True for Runner to check for a crash as a system downtime reason.", "True" },
			{"RunnerDTKernelMonitor", "Must be True for Runner to check for a Kernel change as a system downtime reason.", "True" },
			{"RunnerDTTombstoneMonitor", "Must be True for Runner to check for a tombstone as a system downtime reason.", "True" },
			{"RunnerDTSAMMonitor", "Must be True for Runner to check for SAM as a system downtime reason.", "True" },
			{"RunnerDTOracleMonitor", "Must be True for Runner to check for an Oracle change as a system downtime reason.", "True" },
			{"RunnerDTSystemIDMonitor", "Must be True for Runner to check for a system identity change as a system downtime reason.", "True" },
			{"RunnerDTMemoryMonitor", "Must be True for Runner to check for a memory quantity change as a system downtime reason.", "True" },
			{"RunnerDTNONSDMonitor", "Must be True for Runner to check for a non SD Software change as a system downtime reason.", "True" },
			{"RunnerDTNONSDFiles", "The location of a file that contains a list of directories to check for non SD software changes.", "/var/opt/runner/data/DowntimeNONSDFiles" },
			{"RunnerMonitorStopSentFile", "The location of a file that indicates a monitor stop event has been sent.", "/var/opt/runner/data/MontiorStopEventSent" },
			{"RunnerDTHardwareMonitor", "Must be True for Runner to check for a hardware change as a system downtime reason.", "True" },
			{"RunnerDTSoftwareMonitor", "Must be True for Runner to check for a SD software change as a system downtime reason.", "True" },
			{"RunnerDTFilesystemMonitor", "Must be True for Runner to check for a filesystem change as a system downtime reason.", "True" },
			{"RunnerDTFilesystemFiles", "The location of a file that contains a list of files to check for filesystem changes.", "/var/opt/runner/data/DowntimeFilesystemFiles" },
			{"RunnerDTNetworkMonitor", "Must be True for Runner to check for a networking change as a system downtime reason.", "True" },
			{"RunnerDTNetworkFiles", "The location of a file that contains a list of files to check for networking changes.", "/var/opt/runner/data/DowntimeNetworkFiles" },
			{"RunnerDTSystemMonitor", "Must be True for Runner to check for a system change as a system downtime reason.", "True" },
			{"RunnerDTSystemFiles", "The location of a file that contains a list of files to check for system changes.", "/var/opt/runner/data/DowntimeSystemFiles" },
			{"RunnerDTServiceGuardMonitor", "Must be True for Runner to check for a Service Guard change as a system downtime reason.", "True" },
			{"RunnerDTSGDir", "The location of the directory that contains the Service Guard configuration files.", "/etc/cmcluster" },
			{"RunnerDTDMesgMonitor", "Must be True for Runner to check for a recent entries in the hardware error log as a possible reason for system downtime.", "True" },
			{"RunnerDTDMesgFile", "The location of the dmesg log file.", "/var/adm/messages" },
			{"RunnerOracleMonitor", "Must be True to monitor oracle", "True", "False" },
			{"RunnerOracleUpLimit", "The number of oracle processes that must be found for a database to be considered up.", "5" },
			{"RunnerOracleUID", "User ID used by database processes", "oracle" },
			{"RunnerOracleProcessPreface", "First part of process names of oracle database processes", "ora_" },
			{"RunnerProcessListCommand", "Command to list processes on the system", "/bin/ps" },
			{"RunnerUptimeCommand", "Command to get how long system has been up", "/usr/bin/uptime" },
			{"RunnerFileMaxSize", "bytes.  When log file clean-up runs it will trim any file in the log directory back down to this", "1000000" },
			{"RunnerClockChangeLimit", "number.  If we see more than this number of clock changes we assume that there is a problem.", "10" },
			{"RunnerHeartBeatInterval", "hours", "24" },
			{"RunnerLogCleanInterval", "hours", "24" },
			{"RunnerContinuousErrorStop", "number.  The number of continuous errors before a monitor stops", "10" },
			{"RunnerMinDate", "The build date.  This date becomes the lower bounds of an acceptable system time - if the system time is set to "
					+ " something less than this time on startup, runner will  immediately stop with an error.", "20021028" },
			{"RunnerVersion", "The application version number.", "0.00.00570" },
			{"RunnerTransferVersion", "The data transfer version number.", "1.3" },
			{"RunnerLongAppID", "ISEE knownApplicationID or configTypeID This is used by ISEE to determine how long to keep these items in the database - 18 months for this ID.", "400000" },
			{"RunnerShortAppID", "ISEE knownApplicationID or configTypeID This is used by ISEE to determine how long to keep these items in the database - 3 months for this ID.", "400001" },
			{"RunnerMaxDate", "The maximum acceptable system time.", "20500101" },
			{"RunnerMaxCollectProcessTime", "seconds.  Used by the HealthCheck to verify a good transport - if the collection file is not processed in this amount of time then it reports a problem", "240" },
			{"RunnerSGInterval", "seconds.  The amount of time between checks of Service Guard", "30" },
			{"RunnerOracleInterval", "seconds.  The amount of time between checks of Oracle", "30" },
			{"RunnerGenericCommandTimeout", "seconds.  The amount of time allowed a command to run", "600" },
			{"RunnerSGTimeout", "seconds.  The amount of time allowed for the Service Guard command to run", "100" },
			{"RunnerOracleTimeout", "seconds.  The amount of time allowed for the Oracle process command to run", "10" },
			{"RunnerUptimeTimeout", "seconds.  The amount of time allowed for the uptime command to run", "10" },
			{"RunnerHealthDescLen", "The number of characters printed for the description of each item being checked in the HealthCheck report.", "34" },
			{"RunnerHSInterval", "seconds.  The interval between updating the list of Hardware and Software on the system.", "86400" },
			{"RunnerHSTimeout", "seconds.  The maximum amount of time allowed for the Hardware and Software list commands to run.", "60" },
			{"RunnerSGVersion", "The Version number of the Service Guard monitor which runner is using - our creation", "1.3" },
			{"RunnerOracleVersion", "The Version number of the oracle monitor which runner is using - our creation", "1.3" },
			{"RunnerUserMonitorVersion", "The Version number of the user monitor which runner is using - our creation", "1.2" },
			{"RunnerSlopTime", "seconds.  The amount of slop time allowed before the application complains about things not working right - for instance if we believe we have been sleeping for 30 seconds, we expect to wake up in 0 to 250 seconds.", "120" },
			{"RunnerSubmitTimeout", "seconds.  The amount of time allowed for the submitData command to complete", "600" },
			{"RunnerTimeStampInterval", "seconds.  The frequency with which the application writes to the timestamp file", "30" },
			{"RunnerTraceLevelOff", "No tracing", "0" },
			{"RunnerTraceLevelMedium", "Mid level tracing", "1" },
			{"RunnerTraceLevelFull", "Full Tracing", "2" },
			{"RunnerTraceLevelSpecific", "Intense tracing for debugging a Specific region of code.", "3" },
			{"RunnerTraceLevel", "The current trace level.", "0" },
			{"RunnerUserReasonInterval", "miliseconds.  The program which accepts user input for a system shutdown reason will check for input at this interval", "100" },
			{"RunnerUserReasonRetry", "Possible attempts to enter valid reason during a system shutdown.", "2" },
			{"RunnerUserReasonTimeout", "seconds.  The amount of time a user is given to enter a valid shutdown reason during a system shutdown.", "60" },
			{"RunnerSGUserReasonTimeout", "seconds.  The amount of time a SG user reason file remains on the system, unmodified, before it is deleted.", "600" },

			{"RunnerSaveDir", "The directory where info is saved when the application is removed from the system.  If the application is reinstalled - this information is used again.", "/tmp/.runner", "Temp" },
			{"RunnerHomeDir", "The home directory for the application.  All static portions of the application are under this directory", "/opt/runner", "Program Files\\Hewlett-Packard\\runner" },
			{"RunnerBinDir", "Runner Shell Sripts directory", "/opt/runner/bin", "Program Files\\Hewlett-Packard\\runner\\bin" },
			{"RunnerCrashDir", "The directory Runner checks for system crash dumps.", "/var/adm/crash", "Program Files\\Hewlett-Packard\\runner\\empty" },
			{"RunnerDepotDir", "Directory that has files that define or are used in creating the depot", "/opt/runner/depot", },
			{"RunnerJavaDir", "Directory containing Java source for Runner.", "/opt/runner/java", "Program Files\\Hewlett-Packard\\runner\\java" },
			{"RunnerVarDir", "Top level directory for all of the dynamic files in Runner.", "/var/opt/runner", "Program Files\\Hewlett-Packard\\runner\\var" },
			{"RunnerDataDir", "All data files used by Runner.", "/var/opt/runner/data", "Program Files\\Hewlett-Packard\\runner\\var\\data" },
			{"RunnerLogDir", "All log files created/used by Runner.", "/var/opt/runner/logs", "Program Files\\Hewlett-Packard\\runner\\var\\logs" },
			{"RunnerMonitorDir", "Drop in or user defined monitor config files go in this directory.", "/var/opt/runner/monitors", "Program Files\\Hewlett-Packard\\runner\\var\\monitors" },
			{"RunnerSubmitScriptDir", "The Chorus client directory that contains the submitData script", "/opt/hpservices/RemoteSupport/bin" },
			{"RunnerMC3Dir", "The MC3 directory that contains the MC3 executables", "/opt/hpsmc/common/bin" },
			{"RunnerMC3Conf", "The MC3 configure exectuable ", "hpsconfig" },
			{"RunnerMC3Sid", "The MC3 system id exectuable ", "hpssidgen" },
			{"RunnerSGDir", "Runner maintains that last status returned from Service Guard in this directory - It only exists if Service Guard is on the system.", "/var/opt/runner/data/ServiceGuard" },
			{"RunnerSGNodeInactive", "This file indicates that Service Guard software is installed and operational but this system is not currently part of a cluster", "/var/opt/runner/data/ServiceGuard/NodeInactive" },
			{"RunnerOracleDir", "Runner maintains that last status returned from Oracle in this directory - It only exists if Oracle is on the system.", "/var/opt/runner/data/Oracle" },
			{"RunnerMonitorStateDir", "Runner maintains that last status returned from user defined monitors in this directory.", "/var/opt/runner/data/monitorState", "Program Files\\Hewlett-Packard\\runner\\var\\data\\monitorState" },
			{"RunnerTombstoneDir", "Runner looks for system tombstones in this directory - tombstones occur as the result of HPMCs and possibly other reasons", "/var/tombstones", "Program Files\\Hewlett-Packard\\runner\\empty" },
			{"RunnerTombstoneBytes", "bytes.  The number of bytes of of differenct between the most recent and the previous tombstone files before we believe the tombstone file has significant new information.", "3000" },
			{"RunnerChangeReportedFile", "A empty file touched by Runner to record when the last up event was sent/change reported.  Runner uses the modification date of this file to determine if a change on the system might be a reason for the last downtime.", "/var/opt/runner/data/changeReported", "Program Files\\Hewlett-Packard\\runner\\var\\data\\change\\Reported" },
			{"RunnerSystemIdentityFile", "This file contains information that identifies the system.  It is used by the automated checks for downtime reasons - to determine if a system identity change may have been the cause for a downtime", "/var/opt/runner/data/systemIdentity" },
			{"RunnerMemoryFile", "This file contains the last recorded size of system memory.  It is used by the automated checks for downtime reasons - to determine if a system memory change may have been the cause for a downtime", "/var/opt/runner/data/memory" },

			{"RunnerFTPFile", "File used by runner to execute FTP transports", "/opt/runner/bin/runner.ftp" },
			{"RunnerNoSendTestFile", "A empty file touched by Runner to prevent the HealthCheck from sending a test event.", "/var/opt/runner/data/noSendTest", "Program Files\\Hewlett-Packard\\runner\\var\\data\\noSendTest" },
			{"RunnerCollectFile", "This is the file which contains events to be collected or transported.  Whenever a new event occurs it is written into this file.  When submitData is called it is given this file as the data file.  When submitData is successful this file is renamed, otherwise new events are appended to it.", "/var/opt/runner/logs/runnerCollect", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerCollect" },
			{"RunnerCollectFileSent", "This is the last succesfully sent file - not that it made it to hp but the transport did not return an error.  We look to this file to find events to resend with each new event.", "/var/opt/runner/logs/runnerCollectSent" },
			{"RunnerErrorFile", "All Runner errors are written into this file.", "/var/opt/runner/logs/runnerError", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerError" },
			{"RunnerHardwareListFile", "Saved hardware listing for system.", "/var/opt/runner/data/hardware", "Program Files\\Hewlett-Packard\\runner\\var\\data\\hardware" },
			{"RunnerHealthFile", "Whenever the HealthCheck is run a copy of the report is written into this file.", "/var/opt/runner/logs/runnerHealth", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerHealth" },
			{"RunnerHealthOKFile", "This file is created if the HealthCheck finds no problems.", "/var/opt/runner/logs/runnerHealthOK", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerHealthOK" },
			{"RunnerHistoryFile", "This file is to contain all significant Runner history such as events, errors etc.", "/var/opt/runner/logs/runnerHistory", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerHistory" },
			{"RunnerSavedHistoryFile", "This file is a saved copy of the History file - saved when the application is removed and restored if the application is reinstalled on the system.", "/tmp/.runner/runnerHistory", "Temp\\runnerHistory" },
			{"RunnerJarFile", "The Runner Jar File.", "/opt/runner/java/runner.jar", "Program Files\\Hewlett-Packard\\runner\\java\\runner.jar" },
			{"RunnerKernelFileLocation", "Location of the system Kernel.  Runner looks at this file to determine if a Kernel change has occured as a possible reason for downtime", "/stand/vmunix" },
			{"RunnerKernelParmsFileLocation", "Location of the Kernel parameter listing.  Runner looks at this file to determine if a Kernel change has occured as a possible reason for downtime",
					"/stand/system" },
			{"RunnerKernelKCLogFileLocation", "Location of the Kernel KC log.  Runner looks at this file to determine if a Kernel change has occured as a possible reason for downtime", 
					"/var/adm/kc.log" },
			{"RunnerLogFile", "The Runner Log file - it contains tracing and errors.", "/var/opt/runner/logs/runnerLog", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerLog" },
			{"RunnerPIDFile", "The process ID of the Runner Process.", "/var/opt/runner/logs/runnerpid", "Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerpid" },
			{"RunnerPropertyFile", "This file is created by Runner for the submitData call - it is delected as soon as submitData is finished.", "/var/opt/runner/logs/runnerProperty",
					"Program Files\\Hewlett-Packard\\runner\\var\\logs\\runnerProperty" },
			{"RunnerNoUpEventFile", "This file is created by Runner to specify that when it restarts, no Up event should be created or sent.  This is used when the application is stopped and restarted while the system remains running.  Adding, removing or changing and user monitor would be an instance where this should be done.",
					"/var/opt/runner/data/runnerNoUpEvent", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerNoUpEvent" },
			{"RunnerLastDowntimeFile", "This file is created/updated by Runner during Shutdown or on restart, when we detect that the system went down.  The modification date on this file is the last system downtime.  This file is used by other monitors on the system to report downtime for their monitored items, when the system comes back up, if it wasn't reported prior to the system going down.",
					"/var/opt/runner/data/runnerLastDown", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerLastDown" },
			{"RunnerPlannedDowntimeFile", "This file is created by Runner during a controlled orderly shutdown of the system.  Runner attempts to"
					+ "delete this file when it is restarted.  If the file exists then runner knows that it is restarting after a control shutdown.",
					"/var/opt/runner/data/runnerPlannedDown", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerPlannedDown" },
			{"RunnerSavedSeqNumFile", "This is the saved sequence number file a copy of this file is saved when the application is removed and restored if the application is reinstalled.", "/tmp/.runner/runnerSN.ser", "Temp\\runnerSN.ser" },
			{"RunnerSeqNumFile", "This file contains the sequence numbers used in events.  Each time this number is used it is incremented so each event sent back to HP has a sequentially incremented id this sequence number can be used on the backend to check for missing events.", "/var/opt/runner/data/runnerSN.ser", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerSN.ser" },
			{"RunnerSoftwareListFile", "The software installed on the system.  Runner uses this list to determine whether a software change is a possible reason for downtime.", "/var/opt/runner/data/software", "Program Files\\Hewlett-Packard\\runner\\var\\data\\software" },
			{"RunnerValuePairFile", "Contains all values used by the Java portion of the Runner application.  It is mainly generated by the values contained in the RunnerConfigItems.java source file.  Additional values are added by platform specific shell scripts - values that can not be obtained from Java programs alone.  After installation of the application the values in this file may be changed.", "/var/opt/runner/data/valuePairs", "Program Files\\Hewlett-Packard\\runner\\var\\data\\valuePairs" },
			{"RunnerTimeStampFile", "This file is touched periodically by Runner. When runner restarts it looks at this file to determine when the system went down.", "/var/opt/runner/data/runnerTimeStamp", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerTimeStamp" },
			{"RunnerUserReasonFile", "If the user enters a system shutdown reason it is saved in this file and becomes part of the shutdown event.", "/var/opt/runner/data/runnerUserReason", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerUserReason" },
			{"RunnerSGUserReasonFile", "If the user enters a SG downtime reason it is saved in this file and becomes part of the sg event.", "/var/opt/runner/data/runnerSGUserReason", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerSGUserReason" },
			{"RunnerMonitorReasonFile", "If runner encounters an error condition and must shutdown down - the error is recorded here for later inclusion in the event to be sent.", "/var/opt/runner/data/runnerMonitorReason", "Program Files\\Hewlett-Packard\\runner\\var\\data\\runnerMonitorReason" },
			{"RunnerSG", "The Command to return Service Guard information.", "/usr/sbin/cmviewcl" },
			{"RunnerOracleOratab", "The location of the Oracle, oratab file.", "/etc/oratab" },
			{"RunnerSAMLogFile", "The location of the SAM log file.", "/var/sam/log/samlog" },
			{"RunnerSAMLogFileCopy", "A copy of the SAM log file, made as Runner starts, before it gets modified during bootup", "/var/opt/runner/logs/samlog" },
			{"RunnerSAMLines", "Number of Lines.  The number of lines of the SAM log to return when a change has been detected", "40" },
			{"RunnerSubmitScript", "The name of the SubmitData script.", "submitData" },
			{"RunnerSoftwareListCommand", "The command which returns Software information about the system", "/usr/sbin/swlist -l product" },
			{"RunnerEventThresholdPeriod", "Hours. The period that runner reviews to see how many events have been sent, to determine if too many events are being generated.", "24" },
			{"RunnerEventThresholdBuffer", "If this many events have been sent during the RunnerEventThresholdPeriod we will begin buffering "
					+ "events so they will only be sent again when we have fallen below the threshold", "500" },
			{"RunnerResend", "The number of events sent with each transmittal.  Due to unreliable transports runner resends each event.  When set to 5 each event will be sent at least 5 times", "5" },
			{"RunnerLumpSendPeriod", "The frequency of lump re-sends of events.  Due to unreliable transports, which can loose weeks worth of data, runner will resend a large group of recent events periodically. Days", "30" },
			{"RunnerLumpSendActivity", "After generating this many events runner will resend a large group of recent events. The number of events after which a resend should occur.", "100" },
			{"RunnerLumpSendNumber", "The number of events to send in a lump re-send.  Due to unreliable transports, which can loose weeks worth of data, runner will resend a large group of recent events periodically. Days", "2500" },
			{"RunnerLumpSendLast", "This file contains the time of the last lump re-send.  Due to unreliable transports which can loose weeks worth of data, runner will resend a large group of recent events periodically.  If this file does not exist all old events are resent.", "/var/opt/runner/data/LumpSendLast" },
			{"RunnerEventThresholdStop", "If this many events have been sent during the RunnerEventThresholdPeriod we will shutdown under the assumption that something is terribly wrong.", "1000" },
			{"RunnerEventThresholdFile", "The file where we track when events have been sent so we can guard against generating event storms.", "/var/opt/runner/data/eventTimes", "Program Files\\Hewlett-Packard\\runner\\var\\data\\eventTimes" },
			{"SbinRCRunnerScript", "System link to start script.", "/sbin/rc2.d/S606runner" },
			{"SbinRCStopScript", "System link to stop script.", "/sbin/rc1.d/K604runner" },
			{"SbinRunnerScript", "The system script that starts and stops Runner.", "/sbin/init.d/runner" }, };

	/**
	 * Writes the whole runner.conf text to standard output, so a caller redirects it into a file;
	 * args is not read. The header begins with the #!/sbin/sh line, which must be the very first
	 * output line for the script to run directly. The header is printed before any table state is
	 * built.
	 */
	public static void main(String args[]) {
		// Print out a header
		System.out.println("#!/sbin/sh\n###############################################################\n# FILE: runner.conf\n"
				+ "# DESCRIPTION: This file is initially generated from source\n#    maintained in the java file: RunnerConfigItems.java,\n#    permanent changes should be made there.\n"
				+ "# (c) Hewlett-Packard 2002\n# @(#) $Header: /opt/runner/java/src/com/hp/mcps/runner/RunnerConfigItems.java 81 2005/10/06 11:11:57 -0600 builduser $\n");
		// Builds items; setProperties below builds once more because this instance is not stored
		// in the instance field.
		new RunnerConfigItems();
		// Must precede the loop, because it sets osType, which every getDefault call below reads.
		setProperties();
		// generate the base config items
		for (int i = 0; i < items.length; i++) {
			// The leading newline leaves a blank line before each entry, and the description
			// becomes a shell comment; for example, RunnerOracleInterval gives "#seconds.  The
			// amount of time between checks of Oracle".
			System.out.println("\n#" + items[i].getDesc());
			// Emits one assignment per row; for example, the RunnerCycleTime row gives export
			// RunnerCycleTime="180". Values sit inside double quotes with no escaping. sh keeps a
			// backslash literal there unless it precedes $, `, " or another backslash, so "Program
			// Files\Hewlett-Packard" passes through unchanged. A default containing ", $ or `
			// would instead be read by the shell.
			System.out.println("export " + items[i].getName() + "=\"" + items[i].getDefault(osType) + "\"");
		}
		// Generate the specialized configs
		// ioscan
		System.out.println("\n#The command which returns Hardware information about the system");
		// The generated script tests for /etc/ioscan as a regular file and uses it when present.
		System.out.println("if [ -f /etc/ioscan ]; then");
		System.out.println("  export RunnerHardwareListCommand=\"/etc/ioscan -k\"");
		System.out.println("else");
		// The embedded newline puts this shell comment on its own line inside the else branch,
		// where the shell ignores it.
		System.out.println("  \n#11.23 location");
		// Fallback path exported when /etc/ioscan is absent; both branches pass -k and set the
		// same variable name.
		System.out.println("  export RunnerHardwareListCommand=\"/usr/sbin/ioscan -k\"");
		// Closes the if, so RunnerHardwareListCommand is set on every run of the generated script
		// before the motprefs check below can end it.
		System.out.println("fi");
		// JVM
		System.out.println("\n#if motprefs does not exist exit");
		// When /opt/hpservices/etc/motprefs is absent, the generated script stops here with status
		// 0. JVM_LOC and RunnerJava are then never set, while everything exported above has
		// already been set. That is why the table loop and the hardware block are printed before
		// this check.
		System.out.println("if [ ! -f /opt/hpservices/etc/motprefs ]; then");
		System.out.println("  exit 0");
		System.out.println("fi");
		// Prints only an empty line to space out the generated script.
		System.out.println("");

		System.out.println("\n#Get JVM_LOC");
		// Output and errors are discarded because only grep's exit status matters. It is tested
		// through $? on the very next generated line, so no other command may be printed between
		// them.
		System.out.println("grep LOCATE_JRE_PATH /opt/hpservices/etc/motprefs > /dev/null 2>&1");
		// Status 0 means motprefs contains LOCATE_JRE_PATH somewhere in the file, and a fixed JRE
		// path is then used.
		System.out.println("if [ $? -eq 0 ]; then");
		System.out.println("  JVM_LOC=/opt/hpservices/jre/bin/java");
		System.out.println("else");
		// Captures every motprefs line that starts with JVM_LOC. For a line such as
		// JVM_LOC=/usr/bin/java, the unquoted expansion on the next line becomes export
		// JVM_LOC=/usr/bin/java, which sets and exports JVM_LOC. This works only if the value
		// contains no spaces, since the expansion is split into words.
		System.out.println("  JVMVAR=`grep ^JVM_LOC /opt/hpservices/etc/motprefs`");
		System.out.println("  export $JVMVAR");
		System.out.println("fi");
		System.out.println("\n#Command used to Run all Runner Java Code");
		// Branches on the release string from uname -r: releases beginning with B.10. take the
		// first branch, and any other release takes the * branch.
		System.out.println("case $(uname -r) in");
		System.out.println("B.10.*)");
		// For B.10 releases, the command uses the jre launcher under /opt/hpservices, with its
		// rt.jar and the Runner jar on the classpath. $RunnerValuePairFile and $RunnerJarFile sit
		// inside double quotes, so they are expanded when this export runs, using the values
		// exported earlier by the table loop. The printed line ends in ;; to close this case
		// branch.
		System.out
				.println("  export RunnerJava=\"/opt/hpservices/jre/bin/jre "
						+ "-DRunnerValuePairFile=$RunnerValuePairFile -classpath /opt/hpservices/jre/lib/rt.jar:$RunnerJarFile com.hp.mcps.runner\";;");
		// Catch-all pattern, taken by every release string not matched by B.10.*.
		System.out.println("*)");
		// Uses JVM_LOC as set by the motprefs step above, with the Runner jar followed by a colon
		// as the classpath. Both branches pass -DRunnerValuePairFile, so the Java side receives
		// the value-pair file's location as a system property.
		System.out.println("  export RunnerJava=\"$JVM_LOC -DRunnerValuePairFile=$RunnerValuePairFile -cp $RunnerJarFile: com.hp.mcps.runner\";;");
		// Closes the case in the generated script; nothing is printed after it, so RunnerJava is
		// the last variable the script sets.
		System.out.println("esac");

	}

}
