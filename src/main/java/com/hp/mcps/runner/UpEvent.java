package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds the EventDetails XML for an "Up" event. Each check returns an XML fragment, or an empty
 * string when it has nothing to report or its monitor property is not exactly "True".
 */
public class UpEvent extends AbstractEvent {

	protected boolean  justInstalled    = false;
	protected LogErr   lerr             = LogErr.getInstance();
	long               changeCutoff     = 0;
	
	/**
	* The change cutoff is the later of "now" minus the detection interval
	* and the time of the last reported change, kept as the modification
	* time of the change file.
	*/
	
	private void getCutoff () throws Exception {
		
		// An acceptable range of change times is between "now" and the past
		// "RunnerChangeDetectionInterval" seconds.
		
		long interval = Integer.parseInt(SetProperties.getProperty("RunnerChangeDetectionInterval")) * 1000;
		// For example, an interval of 3600 seconds puts the cutoff 3,600,000 ms before now.
		changeCutoff  = new Date().getTime() - interval;
		
		File changeFile = new File(SetProperties.getProperty("RunnerChangeReportedFile"));
		if (changeFile.exists()) { 
			tr.tr("Last check/reported Change was "+(new Date(changeFile.lastModified())));
			// Taking the later time means changes already reported in an earlier run are not
			// reported again.
			if (changeFile.lastModified() > changeCutoff) {				
				changeCutoff = changeFile.lastModified(); 				
			}
		    
		}
		else {
			// The new file only gets a modification time for later runs. This run keeps the
			// interval-based cutoff.
			new newFile().create(SetProperties.getProperty("RunnerChangeReportedFile"));
			tr.tr("RunnerChangeReportedFile did not exist");
		}
		tr.tr("changeCutoff = "+ (new Date(changeCutoff)));
	}

	private String checkNewFile (String filePath) {
		File targetFile = new File(filePath);
		// The comparison is strict, so a file modified exactly at the cutoff is not reported.
		if (targetFile.lastModified() > changeCutoff) {
			return "<File><Filename>" + filePath + "</Filename>"
				+ "<TimeStr>" + (new Date(targetFile.lastModified())) + "</TimeStr>"
        + "<EpochTime>" + targetFile.lastModified() + "</EpochTime>"
				+ "</File>";
		}
		
		return "";
	}		
/**
* This method returns the files in the named directory that were
* modified after the change cutoff.
*/
	private String newFiles (String dirPath) {
		
		String newFiles = "";
		String fileName = "";
		// list() gives null when the path is not a readable directory. The result is then an empty
		// string.
		String fileNames[] = (new File(dirPath)).list();
		if (fileNames != null) {
			for (int fCtr=0;  fCtr<fileNames.length;  fCtr++) {
				fileName = fileNames[fCtr];
				// Any path containing "tombstones" takes this branch. In it, only ts99 is examined
				// and every other entry is skipped.
				if (dirPath.indexOf("tombstones") > -1) {
					if (fileName.indexOf("ts99") > -1) {
						//ts99 is the most recent tombstone. When it is different from ts98, it means the tombstones have changed
						long variance = Integer.parseInt(SetProperties.getProperty("RunnerTombstoneBytes"));
						File tombstone99File = new File(dirPath + System.getProperty("file.separator") + "ts99");
						File tombstone98File = new File(dirPath + System.getProperty("file.separator") + "ts98");

						// A change is reported only when the sizes differ by more than the
						// variance. For example, with variance 100 and ts99 at 1000 bytes, ts98
						// must be under 900 or over 1100. If ts98 is absent, nothing is reported.
						if (tombstone98File.exists() && (tombstone98File.length() < tombstone99File.length() - variance ||
										 tombstone98File.length() > tombstone99File.length() + variance)) {
							newFiles +=  checkNewFile(dirPath + System.getProperty("file.separator") + fileNames[fCtr]);
						}
					}
				}
				//not tombstones - bottom of loop 
				else {
					newFiles +=  checkNewFile ( dirPath + System.getProperty("file.separator") + fileNames[fCtr]);
				}
			} // End of the loop over the directory.	
			return newFiles;
		}
		else {
			return newFiles;
		}
	}
	
	private String checkDir (String dirType) {
		
		if (!SetProperties.getProperty("RunnerDT"+dirType+"Monitor").equals("True")) return "";
		
		String newFiles = "";
		newFiles = newFiles(SetProperties.getProperty("Runner"+dirType+"Dir"));
		if (newFiles.length()>0) {
			// The wrapper is named after the type, for example <Crash>...</Crash>.
			newFiles = "<"+dirType+">" + newFiles + "</"+dirType+">";
		}
		
		return newFiles;
	}

	private String kernelCheck () {

		// The latest modification time of the kernel, its parameters and
		// the KC log is reported in a single Kernel element.

		if (!SetProperties.getProperty("RunnerDTKernelMonitor").equals("True")) return "";

		// A missing file counts as time 0, so it never raises lastTime.
		long lastTime = 0;
		long newTime;

		File targetFile = new File(SetProperties.getProperty("RunnerKernelFileLocation"));
		if (targetFile.exists()) {
			lastTime = targetFile.lastModified();
		}

		targetFile = new File(SetProperties.getProperty("RunnerKernelParmsFileLocation"));
		if (targetFile.exists()) {
			  newTime = targetFile.lastModified();
		}
		else {
			 newTime = 0;
		}
		if (newTime > lastTime) lastTime = newTime;

		targetFile = new File(SetProperties.getProperty("RunnerKernelKCLogFileLocation"));
		if (targetFile.exists()) {
			 newTime = targetFile.lastModified();
		}
		else {
			 newTime = 0;
		}
		if (newTime > lastTime) lastTime = newTime;

		if (lastTime > changeCutoff) {
			
			return "<Kernel><TimeStr>" + new Date(lastTime) 
				+ "</TimeStr><EpochTime>" + lastTime + "</EpochTime>"
				+"</Kernel>";
		}
    else {
    	return ""; 
		}
	}
  
  /**
   * Empty strings leave their element out. Values are inserted into the XML as given.
   */
  private String GenericDowntime (String Reason, String PlannedEvent, 
                                  String Filename, long FileTime, String mod, String Message) {

    String reason = "<Reason><Name>"+Reason+"</Name>";
    if (PlannedEvent.length() > 0) { reason += "<IndicatesPlanned>" + PlannedEvent + "</IndicatesPlanned>"; }
    if (Filename.length() > 0)     { reason += "<Filename>" + Filename + "</Filename>"; }
    if (FileTime != 1) {  // A FileTime of 1 indicates the timestamp has no value.
      reason += "<TimeStr>" + (new Date(FileTime).toString()) + "</TimeStr>"
              + "<EpochTime>" + FileTime + "</EpochTime>";
    }
    if (mod.length() > 0) { reason += "<Modified>" + mod + "</Modified>"; }
    if (Message.length() > 0) { reason += "<Details>" + Message + "</Details>"; }
    return reason + "</Reason>";
  }
  
	private String SAMCheck () {  

    // Is there a copy of the SAM log changed after the cutoff?
    // If there is, grab the last "RunnerSAMLines" lines
    // and search for the shutdown or reboot string,
    // return an event string as above and delete the file.

		if (!SetProperties.getProperty("RunnerDTSAMMonitor").equals("True")) return "";

		String samLog = SetProperties.getProperty("RunnerSAMLogFileCopy");
    String thisLine;
    boolean foundReason = false;
    long lineCtr = 0;
    long numLines = Long.parseLong(SetProperties.getProperty("RunnerSAMLines"));
    String msg = "The last " + numLines + " lines of the SAM log follow";

    File targetFile = new File(samLog);

    String result = "";

    if (targetFile.exists()) {
			if (targetFile.lastModified() > changeCutoff) {
				try {

					DataInputStream inputStream;
					DataInputStream preInputStream;
					// The file is opened twice: the first stream counts lines and the second
					// selects them.
					inputStream = new DataInputStream(new FileInputStream(samLog));
					preInputStream = new DataInputStream(new FileInputStream(samLog));
					
					// Read through the whole file to get a count of the lines.
    
					while ((thisLine = inputStream.readLine()) != null) {
						++lineCtr;
					}
					inputStream.close();
    
					// Now read the whole file again, counting down the remaining
					// lines, and keep only the last numLines.
    
					while ((thisLine = preInputStream.readLine()) != null) {
						// After the decrement, lineCtr is the number of lines that follow this
						// one. For example, with 10 lines and numLines 3, lines 8 to 10 are kept
						// (lineCtr 2, 1, 0).
						--lineCtr;
						if (lineCtr >= numLines)	continue;
						msg += "<Line>" + thisLine.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Line>";
						// The test is "> 0", so a match at the very start of a line does not
						// count.
						if (thisLine.indexOf("/usr/sbin/shutdown") > 0 ||
							 thisLine.indexOf("/usr/sbin/reboot") > 0) {
							foundReason = true;
						}
					}
					preInputStream.close();
					
				} 
				catch (Exception e) {
					lerr.ler("Error reading SAM log: ",e);
				}
				
				// We use a boolean because we mostly interested in 
				// whether the shutdown string was present, not the
				// number of instances.
			
				if (foundReason) {
					
					// If reading failed partway, a reason found in the lines read so far is still
					// reported.
					result = GenericDowntime("SAM","Y",SetProperties.getProperty("RunnerSAMLogFile"),
																	 targetFile.lastModified(),"Added",msg);
				}
				
			}
		}
					
		// This delete is reached whenever the SAM monitor is on, even if the copy was older than
		// the cutoff.
		targetFile.delete(); // Whether or not this file contains something of interest, 
		                     // the copy is ignored next time.
		return result;
	}

	private String fileCheck (String name, String planned, String fileName) {

		File targetFile = new File(fileName);
		String result = "";

		if (targetFile.exists()) {

			if (targetFile.lastModified() > changeCutoff) {
      
				result = GenericDowntime(name,planned,fileName,targetFile.lastModified(),"Changed","");
			}
		}
		
		return result;
	}
			

	private String OracleCheck () {  

		if (!SetProperties.getProperty("RunnerDTOracleMonitor").equals("True")) return "";

		return fileCheck("Oracle Changes","Y",SetProperties.getProperty("RunnerOracleOratab"));
	}

	private String SystemIdentityCheck () {

		if (!SetProperties.getProperty("RunnerDTSystemIDMonitor").equals("True")) return "";
    
    String currentSystemInfoPath = SetProperties.getProperty("RunnerCurrentSystemInfo");
    String systemIdentityPath    = SetProperties.getProperty("RunnerSystemIdentityFile");

		File currentSystemInfoFile = new File(currentSystemInfoPath);
		File systemIdentityFile = new File(systemIdentityPath);
		newLinkedList stringLines;

    String thisLine = "";
    String changes  = "";
    String oldLine  = "";
    String newLine  = "";
    // step records how far the method got; it only appears in the error log.
    String step = "1";

    try {

	if (!currentSystemInfoFile.exists()) {
		step = "2";
		// Without current system information, delete the saved identity
		// file to establish a new baseline system identity.
		
		systemIdentityFile.delete();
		return "";
	}

      step = "3";
      DataInputStream inputStream = new DataInputStream(new FileInputStream(currentSystemInfoPath));

      newLinkedList infoLines = new newLinkedList();

		  while ((thisLine = inputStream.readLine()) != null) {
			// Lines are picked by substring, so a line holding several keys is added once. The
			// kept lines stay in file order.
			if (thisLine.indexOf("AutoDetectedSystemSerialNumber = ") > -1 ||
			    thisLine.indexOf("SystemModel = ") > -1 ||
			    thisLine.indexOf("HPID = ") > -1 ||
			    thisLine.indexOf("SPID = ") > -1 ||
			    thisLine.indexOf("FQDN = ") > -1 ||
			    thisLine.indexOf("MacAddress = ") > -1 ||
			    thisLine.indexOf("IPAddress = ") > -1 ) {
			  infoLines.add(thisLine);
			}
		  }  // end of while loop adding infoLines
		  inputStream.close();

      	    step = "4";
   
	    stringLines = new newLinkedList();
	    

      if (systemIdentityFile.exists()) {

	step = "5";
        ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(systemIdentityPath));
	
        stringLines = (newLinkedList) objectIn.readObject();
        objectIn.close();

	    step = "7";
	
		// If the number of infoLines has changed, we must replace the saved identity file to establish
		// a new baseline system identity.
		if(infoLines.size() != stringLines.size()) {
		
		step = "8";

		systemIdentityFile.delete();
		    
		ObjectOutputStream os1 = new ObjectOutputStream(new FileOutputStream(systemIdentityPath));
		os1.writeObject(infoLines);
		os1.close();

		    return "";
		} // end of if the number of infoLines has changed
	
	step = "9";
		
        for (int i=0;  i<infoLines.size();  i++) {
		step = "10";
		    
	  newLine = (String) infoLines.get(i);
	  oldLine = (String) stringLines.get(i);
	  if (!newLine.equals(oldLine) ) {

	  // Format changes as <OLD>oldLine</OLD><NEW>newLine</NEW>
	  
	  changes += "<OLD>" + oldLine + "</OLD>"
	   + "<NEW>" + newLine + "</NEW>";
	  
        } // Done with the newLine != oldLine
      } // end of for loop over newLines
	    
	    step = "11";
	    if (changes.length() > 0) {
		    
		step = "12";
		    
		systemIdentityFile.delete();
		    
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(systemIdentityPath));
		os.writeObject(infoLines);
		os.close();
		    
		// An identity change is reported as planned.
	    
		return GenericDowntime("Identity Change","Y","",1,"Changed",changes);
	    } // End of if there are changes
	    else {
		return "";
	    } // End of if there are no changes

	} else {

	    step = "6";

	    // We have not saved a stringLines yet, so save the first one.
	    ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(systemIdentityPath));
	    os.writeObject(infoLines);
	    os.close();

	    return "";

	} // End of if saving a stringLines file

    } catch (Exception e) {
      // On any failure the saved identity is removed. The next run then sets a new baseline and
      // reports nothing.
      lerr.ler("Error with System Identity Files: line->" + thisLine + "<- changes ->" + changes + "<- "
	       + "newLine->" + newLine + "<- oldLine ->" + oldLine + "<- step: " + step + " ",e);

      systemIdentityFile.delete();
      return "";
    }
  }

  private String memoryCheck () {  

    if (!SetProperties.getProperty("RunnerDTMemoryMonitor").equals("True")) return "";

    String memoryPath     = SetProperties.getProperty("RunnerMemoryFile");
    File   memoryFile     = new File(memoryPath);
    String step           = "0";
    String memories       = "";
    String newMemory      = "";
    String oldMemory      = "";

    try {
      // The physical memory size is taken from the dmesg output.

      Exec exec = new Exec();
      newLinkedList outs = exec.exec("dmesg", "RunnerGenericCommandTimeout");
      
      step = "1";
      for (int i=0;  i<outs.size();  i++) {
	  step = "2";
	  String in = (String) outs.get(i);
	  // The prefix is 14 characters long. For example, "    Physical: 8388608 Kbytes" yields
	  // "8388608". If several lines match, the last one wins.
	  if ((in.indexOf("    Physical: ") == 0) && (in.length() > 14)) {
	          step = "3";
		  memories = in.substring(14,in.length());
		  if (memories.indexOf(" ") > 0) { // Keep only the value before the first blank.
		    memories = memories.substring(0,memories.indexOf(" "));
		  }		
	  }

      } 

      step = "4";
      // With no memory size found, the baseline is dropped. The next size seen becomes the new
      // baseline.
      if (memories.length() == 0) {

		  step = "5";
		  memoryFile.delete();
		  return "";
      }

      if (memoryFile.exists()) {

		  step = "7";
		  ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(memoryPath));

		  oldMemory = (String) objectIn.readObject();
		  objectIn.close();

		  step = "9";

		  if (memories.equals(oldMemory) ) {	      
		    return "";
		  }				

		  step = "10";
		  memoryFile.delete();

		  ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(memoryPath));            
		  os.writeObject(memories);
		  os.close();

		  newMemory = "<OLD>" + oldMemory + " Kbytes</OLD><NEW>" + memories + " Kbytes</NEW>";
		  return GenericDowntime("Memory Change","Y","",1L,"Changed",newMemory);

      } else {

		  step = "8";
		  ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(memoryPath));
		  os.writeObject(memories);
		  os.close();
		  return "";
      }
    } catch (Exception e) {
      lerr.ler("Error with Memory Change Files at : " 
		       + step + " memoryLine->" + memories + "<- oldMemoryLine->" + oldMemory + "<-",e);

      memoryFile.delete();
      return "";
    }
  }

  private String serviceGuardCheck () {  

		if (!SetProperties.getProperty("RunnerDTServiceGuardMonitor").equals("True")) return "";

		String newFiles = "";
    String sgLocation = SetProperties.getProperty("RunnerDTSGDir");
		newFiles = newFiles(sgLocation);
		if (newFiles.length()>0) {
			return GenericDowntime("Service Guard Change","Y","",1L,"Changed",newFiles);		}
		else {
			return "";
		}		

	}

	private String dmesgCheck () {
		
    if (!SetProperties.getProperty("RunnerDTDMesgMonitor").equals("True")) return "";

		return fileCheck("Diagnostic Messages","N",SetProperties.getProperty("RunnerDTDMesgFile"));
	}
	
	private String syslogCheck () {

		// Syslog lines logged shortly before the last downtime that contain one
		// of the listed downtime reasons are reported.
		
		if (!SetProperties.getProperty("RunnerDTSyslogMonitor").equals("True")) return "";

		String filePath = SetProperties.getProperty("RunnerDTSyslogFile");
		File targetFile = new File(filePath);
		if (!targetFile.exists()) return "";

		// Set the event fail time to the time we obtained from the lastDowntime file for the instance
		// The search window runs back from the last downtime time by RunnerDTSyslogInterval
		// minutes. For example, 10 gives 600,000 ms.
		long eventTime = newFile.lastModified(SetProperties.getProperty("RunnerLastDowntimeFile"));
		long cutoffTime = eventTime - (Integer.parseInt(SetProperties.getProperty("RunnerDTSyslogInterval"))*1000*60);
		
		newLinkedList downtimeReasons= new newLinkedList();

		String eventName = "";
		String line = "";
		String step = "0";
		
		try {

		  step = "1";

		  DataInputStream inputStream = new DataInputStream(new FileInputStream(SetProperties.getProperty("RunnerDTSyslogSearchFile")));
			step = "3";
			while ((line = inputStream.readLine()) != null) {
				downtimeReasons.add(line);
			}
			inputStream.close();

		} catch (Exception e) {
			lerr.ler("Error reading syslog downtime reason File: " 
								 + "step->"+step+"<- line->" + line + "<- downtimeReasons size ->" + downtimeReasons.size(),e);
			return "";
		}

    boolean match  = false;
		String allLines = "";
		
    try {

      DataInputStream inputStream = new DataInputStream(new FileInputStream(SetProperties.getProperty("RunnerDTSyslogFile")));

			// The timestamp on the syslog is in the format MMM DD HH:MM:SS. Given that this might happen 
			// in a different year than when we are reading it, we use the current year since we are only
			// looking for Shutdown times.

   		Calendar calendar = Calendar.getInstance();
			// Syslog lines carry no year, so the current year is prepended.
			String year = (new Integer(calendar.get(calendar.YEAR))).toString() + " ";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
			
      while ((line = inputStream.readLine()) != null) {

				// Single digit days of the month are padded with a blank; it is
				// replaced with a zero so that the timestamp parses.

				if (line.length() > 20) { // Minimum length of string would be "Dec  1 00:00:00 xxx"
					
					// The first double blank at index 3 means a one-digit day. For example, "Dec
					// 1" becomes "Dec 01".
					if (line.indexOf("  ")  == 3) { // if the 3 char month name is followed by 2 blanks
						line = line.substring(0,4) + "0" + line.substring(5,line.length()); // set to 0
					}
					
					// The first 15 characters are the "MMM dd HH:mm:ss" timestamp. A line that
					// fails to parse ends the whole scan, and nothing is reported.
					long logTimeStamp = sdf.parse(year + line.substring(0,15)).getTime();
					
					// Both ends of the window are exclusive.
					if (logTimeStamp > cutoffTime && logTimeStamp < eventTime) {
						
						for (int ctr=0;  ctr<downtimeReasons.size();  ctr++) {
							
							String nextReason = (String) downtimeReasons.get(ctr);
							
							// A line matching several reasons is appended once per reason.
							// eventName ends up as the last reason matched.
							if (line.indexOf(nextReason) > -1) {
	              
	              // The line that was found is included in the detail.
								match = true;

								allLines += "<Line>" + line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Line>";
								eventName = nextReason;
							}
						}				
					}
				}
      }
      inputStream.close();
		} 
		catch (Exception e) {
			lerr.ler("Error reading old syslog File: ",e);
			return "";
		}
	
		if (match) {
			return GenericDowntime(eventName,"N","",1L,"Added",allLines);
		} else {
			return "";
		}
	}

	private String fileListCheck (String whichList, String listName) {

		if (!SetProperties.getProperty("RunnerDT"+whichList+"Monitor").equals("True")) return "";	

		String eventDetails = "";
		String fileLine;

		try {
			// Each line of the list file is a path. Directories are scanned entry by entry, and
			// plain files are checked directly.
			DataInputStream inputStream = new DataInputStream(new FileInputStream(SetProperties.getProperty("RunnerDT"+whichList+"Files")));
		
			while ((fileLine = inputStream.readLine()) != null) {
				if ((new File(fileLine)).isDirectory()) {
					eventDetails = eventDetails + newFiles(fileLine);
				}
				else  {
					eventDetails = eventDetails + checkNewFile (fileLine);
				}	
			}
			inputStream.close();
		} catch (Exception e) {
			lerr.ler("Error with " + whichList + " Files list: ",e);
		
			return "";
		}

		if (eventDetails.length() > 0) {
		
			return GenericDowntime(listName, "Y","",1L,"Changed",eventDetails);
    }
		else {
			return "";
		}
	}
	
	/**
	 * Renames the current listing to "...old". This must run before updateHS writes a new listing,
	 * or the previous one would be lost.
	 */
	private void saveOld (String type) throws Exception  {

		String workListFileName = SetProperties.getProperty("Runner" + type + "wareListFile");
		File workListFile = new File(workListFileName);
		if (workListFile.exists()) {
			String  oldListFileName = workListFileName+"old";
			File    oldListFile     = new File(oldListFileName);
			oldListFile.delete();
			workListFile.renameTo(oldListFile);
		} else {
			tr.tr("There is no saved " + type + "ware listing");
		}  

	}
	
	newLinkedList readOldObject (String type) throws Exception {

		String oldListFileName = SetProperties.getProperty("Runner" + type + "wareListFile")+"old";
		Object   obj = null;
		File oldListFile = new File(oldListFileName);
		// Returns null when no old listing exists, and checkHS then reports nothing. A listing
		// that cannot be read is replaced by an empty list, so every current line shows as ADDED.
		if (oldListFile.exists()) {
			justInstalled = false;
			try {
				ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(oldListFileName));
				obj = objectIn.readObject();
				objectIn.close();

			} catch (Exception e) {
				lerr.ler("Error reading "+oldListFileName+" ",e);
				oldListFile.delete();
				obj = new newLinkedList();
			} 
		} else { // We just installed this ware
			justInstalled = true;
		}
		
		return (newLinkedList) obj;

	}
	
	/**
	 * This is a multiset difference that consumes oldSwLines. For example, curr [a,b,b] and old
	 * [b,c] give ADDED a, ADDED b, REMOVED c.
	 */
	private String diffCurrOld (newLinkedList currSwLines, newLinkedList oldSwLines, String type) throws Exception {

		String changes = "";
		int ctr = 0;
		int oldCtr;

		for (ctr=0; ctr<currSwLines.size(); ctr++) {
			oldCtr = oldSwLines.indexOf(currSwLines.get(ctr));

			if (oldCtr == -1) {
				changes += "<ADDED>"+currSwLines.get(ctr)+"</ADDED>";
			} else {
				// Removing the matched entry lets duplicate lines pair off one to one.
				oldSwLines.remove(oldCtr);
			}
		}

		for (ctr=0; ctr<oldSwLines.size(); ctr++) {
		
			changes += "<REMOVED>"+oldSwLines.get(ctr)+"</REMOVED>";
		}

		if (changes.length() > 0) {
			changes = "<"+type+"ware>" + changes + "</"+type+"ware>"; 
		}

		return changes;
	}
	
	private String checkHS (String type) throws Exception  {
		
		if (!SetProperties.getProperty("RunnerDT"+type+"wareMonitor").equals("True")) return "";	
		saveOld(type);
		
		newLinkedList currSwLines = new HSManage().updateHS(type);
		newLinkedList oldSwLines  = readOldObject(type);
		if (currSwLines != null && oldSwLines != null) {
			return diffCurrOld(currSwLines,oldSwLines,type);
		} else {
			return "";
		}
	}
	
	public String eventDetails() {

		String eventDetails = "";

		if (SetProperties.getProperty("RunnerDTReasonMonitor").equals("True")) {

		    try {
					getCutoff();
		    }
		    catch (Exception e1) {

					lerr.ler("Error returned from getCutoff: ",e1);
					// We run the changes from now on,
					// So we might miss a few things but at least nothing will
					// be duplicated.

					changeCutoff = new Date().getTime();
		    }
		    
	      eventDetails += checkDir ("Crash");
		    eventDetails += kernelCheck();

	      try { eventDetails += checkHS("Hard"); }
	      catch (Exception e2) {
					lerr.ler("Error returned from checkHS: ",e2);
		    }
		
	      try { eventDetails += checkHS("Soft"); }
	      catch (Exception e2) {
					lerr.ler("Error returned from checkHS: ",e2);
	      }

	      eventDetails += SAMCheck();
	      eventDetails += OracleCheck();
	      eventDetails += SystemIdentityCheck();
	      eventDetails += memoryCheck();
	      eventDetails += serviceGuardCheck();
	      eventDetails += dmesgCheck();
	      eventDetails += syslogCheck();
		// The file-list checks run only when no earlier check found anything. The tombstone check
		// runs only when all of them came up empty.
		if (eventDetails.length() == 0) {	
	     	 eventDetails += fileListCheck ("NONSD","Non-SD Software");
	     	 eventDetails += fileListCheck ("Filesystem","File System Change");
		 eventDetails += fileListCheck("Network","Network Change");
	         eventDetails += fileListCheck ("System","System Change");
		}

		if (eventDetails.length() == 0) {	
		    eventDetails += checkDir ("Tombstone");
      }

      // Touching this file moves the next run's cutoff forward to now.
      if (eventDetails.length() > 0) {  // change is being reported so, 
      	                                //  record the current time of change.
	      	new newFile().setLastModified(SetProperties.getProperty("RunnerChangeReportedFile"), 
																						(new Date().getTime()));
	    }

	    // justInstalled holds the result of the last readOldObject call, so with both listings
	    // monitored it reflects the Soft listing. The change file has already been touched by this
	    // point.
	    if (justInstalled) { 
					// No change can be reported if this is the first time the information is monitored.
			eventDetails = "";
	    }
		}

		// The sequence number is taken even when reason monitoring is off.
		String eventStr =   "<EventDetails><ID>"
      + SNManager.getInstance().getSequenceNumber("System")
      + "</ID>" + eventDetails + "</EventDetails>";

		// This file is deleted on every call, whatever was found.
		File f = new File(SetProperties.getProperty("RunnerMonitorStopSentFile"));
		f.delete();
		return eventStr;
	}
	
	public UpEvent (long eventTime) throws Exception {
		super(eventTime);
		
		eventType = "Up";
	}	

	String submitDataComment () {
		return "UP";
	}		

	public static void main (String[] args) throws Exception {
	
		new UpEvent(new Date().getTime()).logEvent();
	}
}
