package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

//Base class for the generated events. The sub-class sets the EventType and supplies
//its own details, while the header, logging and submission code is shared here.
public abstract class AbstractEvent {
	
	protected long time = 0;
	protected long sequenceNum = 0;
	protected String eventType = null;
	protected Trace tr = Trace.getInstance();
	protected LogErr lerr = LogErr.getInstance();
	
	/**
	 * Stores the event time in epoch milliseconds, loads the properties, then takes the next
	 * sequence number, which becomes the event's ID.
	 */
	public AbstractEvent(long time) throws java.lang.Exception{
		this.time = time;
		SetProperties.setProperties();
		sequenceNum = SNManager.getInstance().getSequenceNumber("");
	}
	
	/**
	 * With needsSeqNum false, the ID is -1 and no sequence number is used up.
	 */
	public AbstractEvent(long time, boolean needsSeqNum) throws java.lang.Exception{
		this.time = time;
		SetProperties.setProperties();
		if(needsSeqNum)
			sequenceNum = SNManager.getInstance().getSequenceNumber("");
		else
			sequenceNum = -1;
	}
	
	
	//Nonstatic Methods:
	//This method looks for the xntpd process, which determines if a system has 
	//time synchronization setup.
	private String xntpd() {
		String xntpd = "";
		newLinkedList output = null;
	
		try {
			Exec ps = new Exec();
			//getting raw output
			output = ps.exec("ps -ef","RunnerGenericCommandTimeout");
		} catch(Exception e) {
			lerr.ler("exec call for xntpd process listing generated error:", e);
		}

		//set once the process is found in the listing.
		boolean foundIt = false;
		
		//Getting data out.
		for(int i=0;output!=null && i<output.size();i++){
			// Any listing line containing "xntpd" counts, including a match inside another
			// process's arguments.
			if(((String)output.get(i)).indexOf("xntpd")>-1){
				foundIt = true;
				break;
			}
		}
			
		//sets return variable to what is correct.
		if(foundIt){
			xntpd="Y"; 
		}
		else{ 
			xntpd = "N";
		};

		return xntpd;
	}
	
//  Builds the XML record of this event: the common header, application and subject
//  sections, plus whatever otherInfo() and eventDetails() of the sub-class add.
	public String toString(){
		String hostname = " ";
		String ip = " ";
		try{
			InetAddress inet = InetAddress.getLocalHost();
			hostname =  inet.getHostName();
			ip = inet.getHostAddress();
		}
		catch(Exception e){
			lerr.ler("InetAddress error:", e);
		}

		Date time = new Date(this.time);
		TimeZone timezone = new GregorianCalendar().getTimeZone();
		String tzstr = timezone.getID();
		Calendar calendar = Calendar.getInstance();
		// Offset of the local zone now in milliseconds, not for the event's own time. The last
		// argument is the time of day in milliseconds.
		long offsetMillis = timezone.getOffset(calendar.get(Calendar.ERA),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.DAY_OF_WEEK),
                    calendar.get(Calendar.HOUR_OF_DAY) * 3600000 + calendar.get(Calendar.MINUTE) * 60000
                    + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND));
		// Integer division truncates toward zero, so -16200000 ms (-4:30) gives -4.
		int offsetHours = (int)(offsetMillis/3600000);
		String offsetHoursText = "";
		// Hours from -9 to 9 get a leading zero after the sign, so -4 becomes "-04", 0 becomes "00"
		// ("-00" for -0:30) and 5 becomes "05".
		if(offsetHours > -10 && offsetMillis < 0){
			offsetHoursText = "-0"+new Integer((-offsetHours)).toString();
		}
		else if(offsetHours >= 0 && offsetHours < 10){
			offsetHoursText = "0"+new Integer((offsetHours)).toString();
		}
		else{
			offsetHoursText = new Integer((offsetHours)).toString();
		}
		// The leftover minutes are always positive: -16200000 - (-4 * 3600000) = -1800000, which
		// gives 30. With "-04" that makes "-0430".
		int offsetMinutes = Math.abs((int)(offsetMillis - (offsetHours*3600000))/ 60000);
		String offsetMinutesText = "";
		if(offsetMinutes<10)
			offsetMinutesText+="0";
		offsetMinutesText+= new Integer((offsetMinutes)).toString();
		String offset = offsetHoursText+offsetMinutesText;
		//-4:30 is -0430
		
		
		String xml = "<Event>" +
		  "<Header>" +
		    "<TimeStr>"+time+"</TimeStr>" +
			"<EpochTime>"+this.time+"</EpochTime>" +
		    "<ID>"+sequenceNum+"</ID>" +
		    "<EventType>"+eventType+"</EventType>" +
			"<Timezone>"+tzstr+"</Timezone>" +
			"<TimezoneId>" + timezone.getID() + "</TimezoneId>" +
			"<Offset>"+offset+"</Offset>" +
			"<NTPD>" + xntpd() + "</NTPD>" +
		  "</Header>" +
		  "<Application>" +
			"<Name>"+SetProperties.getProperty("RunnerApplicationName")+"</Name>" +
			"<Version>"+SetProperties.getProperty("RunnerVersion")+"</Version>" +
			"<TransferVersion>"+SetProperties.getProperty("RunnerTransferVersion")+"</TransferVersion>" +
			otherInfo() +
		  "</Application>" +
		  "<Subject>" +
		    "<ID>"+SetProperties.getProperty("RunnerHostID")+"</ID>" +
			"<Name>"+hostname+"</Name>" +
			"<System>" +
				"<IPAddress>"+ip+"</IPAddress>" +
				"<OSType>"+System.getProperty("os.name")+"</OSType>" +
				"<OSVersion>"+System.getProperty("os.version")+"</OSVersion>" +
				"<HWModel>"+SetProperties.getProperty("RunnerHostHW")+"</HWModel>" +
			"</System>" +
		  "</Subject>" +
		  eventDetails() +
		"</Event>" +  System.getProperty("line.separator"); 
		return xml;
	}

	/**
	 * Sub-classes override this to add elements inside Application. eventDetails() adds them after
	 * Subject. Both add nothing by default.
	 */
	String otherInfo(){return "";}
    
	String eventDetails(){return "";}
    
	/**
	 * Label handed to Submit.SubmitData, such as "CLOCKCHANGE".
	 */
	abstract String submitDataComment();
	
	//These can be overridden if a sub-class needs different values.
	
	String appID(){
		return SetProperties.getProperty("RunnerLongAppID");
	}
	
	/**
	 * Default: append to the collect file and submit at once.
	 */
	boolean logEvent() throws Exception{
		return this.logEvent(true, true);
	}
	
	/**
	 * Keeps the send times in a serialized list in the threshold file. Entries older than
	 * RunnerEventThresholdPeriod hours are dropped. At RunnerEventThresholdBuffer entries it
	 * returns false, and at RunnerEventThresholdStop entries it exits the VM.
	 */
	synchronized boolean eventThreshold()throws Exception{
		String eventThreshFile = SetProperties.getProperty("RunnerEventThresholdFile");
		newLinkedList times = null;
		File ETFile = new File(eventThreshFile);
		if(ETFile.exists()){
			try {
				ObjectInputStream trqin = new ObjectInputStream(new FileInputStream(eventThreshFile));
				times = (newLinkedList)trqin.readObject();
				trqin.close();
			}
			catch(Exception e) {
				lerr.ler("Error reading RunnerEventThresholdFile ", e);
				// An unreadable file is removed and the event is allowed, so counting restarts
				// from an empty list on the next call.
				ETFile.delete();
				return true;
			}
		}else{
			times = new newLinkedList();
		}
		
		Date d = new Date();
		long tempTime = d.getTime();
		// This send is counted before the limits are compared.
		times.add(new Long(tempTime));
	
		long threshPeriod = Long.parseLong(SetProperties.getProperty("RunnerEventThresholdPeriod"));
		// Cutoff is now minus the period in hours; a period of 24 gives now - 86400000.
		tempTime = tempTime - (threshPeriod * 60 * 60 * 1000);
		long threshBuffer = Long.parseLong(SetProperties.getProperty("RunnerEventThresholdBuffer"));
		long threshStop = Long.parseLong(SetProperties.getProperty("RunnerEventThresholdStop"));
		for(int i=0;i<times.size();i++){
			// Times are appended in order, so expired ones sit at the front. Removing at i
			// repeatedly works because the list shifts down after each remove.
			while((i<times.size()) && (((Long)times.get(i)).longValue()<tempTime)){
				times.remove(i);
			}
		}
		// The list is saved before the checks, so a buffered or stopping send is still counted.
		ETFile.delete();
		ObjectOutputStream trqout = new ObjectOutputStream(new FileOutputStream(eventThreshFile));
		trqout.writeObject(times);
		trqout.close();
		
		// Stop is tested before buffer. The reason file it writes makes the next Availability
		// start log a MonitorStop instead of a DownEvent.
		if( times.size() >= threshStop ) {
			//stop the application
			String history = SetProperties.getProperty("RunnerMonitorReasonFile");
			(new File(history)).delete();
			LogFileWriter.getInstance().writeLog(history,
				times.size() + " events have been sent since " +
				new Date(tempTime)+" this is too many, the application will now shutdown to prevent overloading this system, this network and "+
                // TODO: may need to update this to read company name properties
				"Example Corp");
			//shutdown VM
			System.exit(1);
		}
		else if( times.size() >= threshBuffer ) {
			//buffer new events
			tr.tr(times.size() +" events have been sent since "+ new Date(tempTime) +" this is too many, the application will now buffer these events to prevent overloading this system, this  network and Example Corp");
			// false makes logEvent skip submission.
			return false;
		}
		tr.tr(times.size() +" events have been sent since "+ new Date(tempTime));
		return true;
	}
    
	//Writes the last numberToSkip event lines of the file named by fromKey
	//into the collect file.
	
	synchronized void buildCollectionFile(String fromKey, int numberToSkip)throws Exception{
		// fromKey is a property name whose value is the file path.
		String fromFile = SetProperties.getProperty(fromKey);
		File file = new File(fromFile);

		// With no source file, or numberToSkip of 0 or less, nothing is written and the collect
		// file is left as it is.
		if(file.exists() && (numberToSkip>0)){
			DataInputStream checker = new DataInputStream(new FileInputStream(fromFile));
			DataInputStream in = new DataInputStream(new FileInputStream(fromFile));
			
			String line = null;
			// Every toString() record contains this text exactly once, so each matching line
			// counts as one event.
			String eventEnd = "</Application><Subject><ID>"; //New Event
			int count = 0;
			int total = 0;
			
			// The first pass counts the events so the second pass knows where the tail starts.
			while ((line = checker.readLine()) != null) {
				if(line.indexOf(eventEnd)>-1){
					total++;
				}
			}
			checker.close();
			
			String fileName = SetProperties.getProperty("RunnerCollectFile");
			// Opening the output truncates the collect file, so it holds only the copied events.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName));
			 
			String newLine  = System.getProperty("line.separator");		
			
			while ((line = in.readLine()) != null) {
				if (line.indexOf(eventEnd)>-1) {
					count ++;					
					// Copies events whose position is greater than total - numberToSkip. With
					// total 10 and numberToSkip 3, events 8 to 10 are copied; 9999999 copies all
					// of them.
					if (count + numberToSkip > total) {
						out.writeBytes(line + newLine);
					}	
				}
			}
			in.close();
			out.close();
		}
	}	
	
	/**
	 * Always writes the history file. doLog appends to the collect file, rebuilding it first if it
	 * is absent. doASAP submits if the threshold allows. Returns true when submission is skipped.
	 */
	synchronized boolean logEvent(boolean doLog, boolean doASAP) throws java.lang.Exception{
		boolean worked = true;
		LogFileWriter lfw = LogFileWriter.getInstance();
		String toString = this.toString();
		lfw.writeLog( SetProperties.getProperty("RunnerHistoryFile"), toString );
		String fileName = "";
		if(doLog){
			
			fileName = SetProperties.getProperty("RunnerCollectFile");
			
				String collectionFile = SetProperties.getProperty("RunnerCollectFile");
				String collectionFileSent = SetProperties.getProperty("RunnerCollectFileSent");
				File tempFile = new File(collectionFile);
			   	File sentFile = new File(collectionFileSent);  
			   	String lastSendFile = SetProperties.getProperty("RunnerLumpSendLast");
			   	long lumpSendActivity = Long.parseLong( SetProperties.getProperty("RunnerLumpSendActivity") );
			   	// Every RunnerLumpSendActivity-th sequence number sets the marker's time to 0, so
			   	// the next rebuild takes the lump branch. The property must be non-zero for the
			   	// modulo.
			   	if(0 == (sequenceNum%lumpSendActivity)){ 
	     				// Set last modification time to 0.
	     				(new newFile()).setLastModified(lastSendFile,0);
		  		}
			  	// A rebuild happens only when the collect file is absent.
			  	if(!tempFile.exists()){                                     
			   		// With no marker file, the whole history is copied and the marker is created.
			   		if(!(new File(lastSendFile)).exists()){		   		   
		     			// No Collect file exists, so create one.
          				buildCollectionFile("RunnerHistoryFile", 9999999);
         				// Create "lastSendFile" file.               
     		    			(new newFile()).create(lastSendFile);				
	   		   	}else{
		     			// Check its lifetime. If it is too old, rebuild.
		      			long lastSent = newFile.lastModified(lastSendFile);
		      			// 86400000 ms.
		      			long dayInMilliseconds = 24 * 60 * 60 * 1000;
		      			// A marker older than RunnerLumpSendPeriod days copies the last
		      			// RunnerLumpSendNumber - 1 history events. Otherwise the last RunnerResend
		      			// - 1 sent events are copied. The current event, appended below, makes up
		      			// the full count.
		      			if(((new Date()).getTime()) - lastSent > (Long.parseLong(SetProperties.getProperty("RunnerLumpSendPeriod"))) * dayInMilliseconds ){    		              	
				 			//build the load file
		         			buildCollectionFile("RunnerHistoryFile",
		         			Integer.parseInt(SetProperties.getProperty("RunnerLumpSendNumber"))-1);
		         			// Refresh time.
		         			(new newFile()).setLastModified(lastSendFile, new Date().getTime());
			 			}else{
				 			//build the Repeat File
		         			buildCollectionFile("RunnerCollectFileSent", 
		         			Integer.parseInt(SetProperties.getProperty("RunnerResend"))-1);
			 			}
		   	   	}
	  		}

			
			// Appended after any rebuild, so the current event is always the last line.
			lfw.writeLog( fileName, toString );
		
		}
		// Begin Submit Section
		
		
		if(doASAP){
			// The rate limit applies only to immediate submissions.
			if(eventThreshold()){
				worked = (new Submit()).SubmitData(submitDataComment(),appID());
			}
		}
		return worked;
	}
	
}
