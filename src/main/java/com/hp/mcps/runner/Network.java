package com.hp.mcps.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Polls network interfaces with lanscan, ifconfig and ping, logs an event whenever an interface's
 * UP/DOWN state changes, and keeps the last reported state in savedNetworkDir.
 */
public class Network implements Runnable {

	Trace tr=Trace.getInstance();
	LogErr lerr=LogErr.getInstance();
	
	/**
	 * netInterfaces and pingStates are parallel lists, so entry i of one belongs to entry i of the
	 * other; the old lists follow the same rule.
	 */
	newLinkedList netInterfaces=new newLinkedList();
	newLinkedList oldNetInterfaces=new newLinkedList();
	newLinkedList interfaceStates=new newLinkedList();
	newLinkedList broadcastAddresses=new newLinkedList();
	newLinkedList pingStates=new newLinkedList();
	newLinkedList oldPingStates=new newLinkedList();
	
	/**
	 * Separate counters for lanscan, ifconfig and ping failures; monitor stops once their sum
	 * reaches RunnerContinuousErrorStop.
	 */
	int lcontinuousErrorCount=0;
	int icontinuousErrorCount=0;
	int pcontinuousErrorCount=0;
	/**
	 * Each entry's name followed by its state, concatenated, so one string compare detects any
	 * change.
	 */
	String oldCompare="";
	String newCompare="";
	String savedNetworkDir="";
	/**
	 * While pollCycles is at most RunnerStartCycles, changes are tagged as a system start.
	 */
	long pollCycles=0;

	String reason="";
	String planned="";
	
	//read in from state files system state info
	//read over state info from last runs of System state
	Object readOldObject(String oldFile) throws Exception {
		Object ret=null;
		String fullOldFile=savedNetworkDir+System.getProperty("file.separator")+oldFile;
		ObjectInputStream ois=new ObjectInputStream(new FileInputStream(fullOldFile));
		ret=ois.readObject();
		ois.close();
		return ret;
	}

	void removeOneState(String fileName) {
		String oFile=savedNetworkDir+System.getProperty("file.separator")+fileName;
		File f1=new File(oFile);
		f1.delete();		
	}

	void removeState() {
		removeOneState("netInterfaces");
		removeOneState("pingStates");
	}

	void readOldState() throws Exception {
		File netDir=new File(savedNetworkDir);
		if (netDir.exists()) {
			try {
				// Both lists must load; a failure on either resets both and deletes the files so
				// they cannot be left mismatched.
				oldNetInterfaces=(newLinkedList)readOldObject("netInterfaces");
				oldPingStates=(newLinkedList)readOldObject("pingStates");
			}
			catch ( Exception e) {
				lerr.ler("Error reading old Network states ",e);
				oldNetInterfaces=new newLinkedList();
				oldPingStates=new newLinkedList();
				removeState();
			}
			
			//first check to see if downtime occurred since last run, if so, notify that interfaces were down...
			String tsFile=SetProperties.getProperty("RunnerTimeStampFile");
			if ((oldPingStates.size()>0)&&(new File(tsFile)).exists()) {
				long lastRun=newFile.lastModified(tsFile);
				int interval=Integer.parseInt(SetProperties.getProperty("RunnerCycleTime"));
				// A timestamp older than one cycle means the runner was down. For example,
				// RunnerCycleTime 60 gives a gap of more than 60000 ms.
				if (((interval*1000)<(new Date().getTime()-lastRun))) {
					// downtime has happened, log and set to DOWN
					long downTime=newFile.lastModified(SetProperties.getProperty("RunnerLastDowntimeFile"));
					// Only entries not already DOWN get an event, stamped with the last downtime
					// file's time rather than now.
					for (int i=0;i<oldPingStates.size();i++) {
						if (!((String)oldPingStates.get(i)).equals("DOWN")) {
							Event downEvent=new Event(downTime,(String)oldNetInterfaces.get(i),
							"DOWN","Network",
							SetProperties.getProperty("RunnerNetVersion"),
							SetProperties.getProperty("RunnerNetInterval"),"System Down","");
							downEvent.logEvent(true,false);
						}
					}
					oldPingStates.clear();
					// Sized from oldNetInterfaces so the rebuilt states stay parallel to the
					// names.
					for (int i=0;i<oldNetInterfaces.size();i++) oldPingStates.add("DOWN");
					saveObject("pingStates",oldPingStates);
				}
				else {
					// No downtime, so skip the start-up window and report later changes without
					// the "System start" reason.
					pollCycles=Long.parseLong(SetProperties.getProperty("RunnerStartCycles"))+1;
				}
			}
			// Must use the same format as newCompare in checkChange, or an unchanged state would
			// compare unequal.
			oldCompare="";
			for (int i=0;i<oldNetInterfaces.size();i++) {
				oldCompare+=(String)oldNetInterfaces.get(i)+(String)oldPingStates.get(i);
			}
		}
	}

	void saveObject(String fileName,Object obj) throws Exception {
		String oFile=savedNetworkDir+System.getProperty("file.separator")+fileName;
		File f1=new File(oFile);
		// The old file is deleted first so the new stream always starts from an empty file.
		f1.delete();
		ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(oFile));
		oos.writeObject(obj);
		oos.close();
	}

	void saveState() throws Exception {
		File f=new File(savedNetworkDir);
		if (!(f.exists())) {
			if (!(f.mkdir())) lerr.ler("Unable to create Network dir");
		}
		try
		{
			saveObject("netInterfaces",netInterfaces);
			saveObject("pingStates",pingStates);
		}
		catch (Exception e){
			lerr.ler("Error saving Network states ",e);
			// Both files are dropped so a half-written pair is never read back.
			removeState();
		}
	}

	private void determineReasons() {
		if (pollCycles<=Long.parseLong(SetProperties.getProperty("RunnerStartCycles"))) {
			reason="System start";
			planned="Y";
		}
		else {
			reason="";
			planned="";
		}
	}
	
	//report any differences between the current state and the state last reported and preserved
	void reportDiffs() throws Exception {
		determineReasons();
		long cTime=new Date().getTime();
		//output events for up/down/added/removed net states
		for (int i=0;i<netInterfaces.size();i++) {
			int j=oldNetInterfaces.indexOf(netInterfaces.get(i));
			if (j==-1) {
				//create an add event
				Event addEvent=new Event(cTime,(String)netInterfaces.get(i),
					"FOUND","Network",
					SetProperties.getProperty("RunnerNetVersion"),
					SetProperties.getProperty("RunnerNetInterval"),"","");
				addEvent.logEvent(true,false);
				//create an initial state event, OtherAttributes will be blank, for current up or down
				Event statusEvent=new Event(cTime,(String)netInterfaces.get(i),
					 (String)pingStates.get(i),
					"Network",
					SetProperties.getProperty("RunnerNetVersion"),
					SetProperties.getProperty("RunnerNetInterval"),"","");
				statusEvent.logEvent(true,false);
			}
			else {
				if (!((String)pingStates.get(i)).equals(oldPingStates.get(j))) {
					//found differences since last time
					Event diffEvent=new Event(cTime,(String)netInterfaces.get(i),
					(String)pingStates.get(i),"Network",
					SetProperties.getProperty("RunnerNetVersion"),
					SetProperties.getProperty("RunnerNetInterval"),reason,planned);
					diffEvent.logEvent(true,false);
				}
//				save this one so we can see what has been removed from before
				oldNetInterfaces.remove(j);
				oldPingStates.remove(j);
			}
		}
//		create remove events for anything left over
		for (int i=0;i<oldNetInterfaces.size();i++) {
			Event removeEvent=new Event(cTime,(String)oldNetInterfaces.get(i),
			"REMOVED","Network",
			SetProperties.getProperty("RunnerNetVersion"),
			SetProperties.getProperty("RunnerNetInterval"),"","");
			removeEvent.logEvent(true,false);
		}
		// Runs after all events are logged so they go out in one submission.
		Submit subM=new Submit();
		subM.SubmitData("",SetProperties.getProperty("RunnerLongAppID"));
	}
	
	void dump(String who) {
		String stuff=who+" oldCompare->"+oldCompare+" newCompare->"+newCompare+"<-";
		for (int i=0;i<oldNetInterfaces.size();i++) stuff+=" oldNetInterfaces["+i+"]->"+
			oldNetInterfaces.get(i)+" oldPingStates["+i+"]->"+oldPingStates.get(i)+"<-";
		for (int i=0;i<netInterfaces.size();i++) {
			stuff+="netInterfaces["+i+"]->"+netInterfaces.get(i);
			if (i<pingStates.size()) {
				stuff+=" pingStates["+i+"]->"+pingStates.get(i)+"<-";
			}
		}
		lerr.ler(stuff);
	}
	
	//Look for differences between old state and state just found, if so report
	void checkChange() {
		newCompare="";
		//interfaces/states can never get out of sync, so only check netInterfaces and pingstates;
		for (int i=0;i<netInterfaces.size();i++) {
			newCompare+=((String)netInterfaces.get(i))+((String)pingStates.get(i));
		}
		if (newCompare.equals(oldCompare)) {
			tr.tr("No changes found");
			
		}
		else {
			tr.tr("found changes");
			// report differences
			try {reportDiffs();} catch (Exception e) {lerr.ler("Error returned from attempting to send Network events:",e);}
			// save new state
			try {saveState();} catch (Exception e) {lerr.ler("Error returned from attempting to save Network state:",e);}
			// The old lists now share the current list objects; the fresh lists below keep the
			// next getState from appending to them.
			oldCompare=newCompare;
			oldNetInterfaces=netInterfaces;
			oldPingStates=pingStates;
		}
		// force new gets for next time around
		netInterfaces=new newLinkedList();
		interfaceStates=new newLinkedList();
		pingStates=new newLinkedList();
	}
	
	//Gets a list of network interfaces and their states, sets up arrays of cardname and status
	void getNetInterfacesAndStates() {
		Exec execer=new Exec();
		newLinkedList output=null;
		try
		{
			output=execer.exec("lanscan","RunnerGenericCommandTimeout");
		}
		catch (Exception e) {
			lerr.ler("exec call for lanscan generated error:",e);		
		}
		if (output!=null) {
			// The first two lines of lanscan output are skipped. Longer data lines are split on
			// spaces: field 4 is the status and field 5 is the interface name.
			for (int i=2;i<output.size();i++) {
				String nextLine=(String)output.get(i);
				if (nextLine.length()>50) {
					//extract network card name and status UP/DOWN, add to arrays
					String status="";
					String nif="";
					for (int j=1;j<=5;j++) {
						//extract each field, assumes " " filled fields
						int pLoc=nextLine.indexOf(" ");
						if (pLoc>0) {
							if (j==4)status=nextLine.substring(0,pLoc);
							if (j==5)nif=nextLine.substring(0,pLoc);
							nextLine=nextLine.substring(pLoc+1,(nextLine.length())).trim();
						}
						// Both values are set only once field 5 is read, so each line adds at most
						// one interface.
						if ((status.length()>0)&&(nif.length()>0)) {
							//save text values
							netInterfaces.add(nif);
							interfaceStates.add(status);
							lcontinuousErrorCount=0;
						}
					}
				}
				else {
					// Lines of 50 characters or fewer count as errors.
					lcontinuousErrorCount++;
				}
			}
		}
		else {
			lcontinuousErrorCount++;
		}
	}
	
	//uses ifconfig to get a broadcast address from an interface
	String getBroadcastAddress(String interfaceName) {
		Exec execer=new Exec();
		newLinkedList output=null;
		try
		{
			output=execer.exec("ifconfig "+interfaceName,"RunnerGenericCommandTimeout");
		}
		catch (Exception e) {
			lerr.ler("exec call for ifconfig generated error:",e);
			icontinuousErrorCount++;
		}
		String broadcastAddress="";
		if ((output!=null)&&(output.size()==2)) {
			// should be two lines
			// locate broadcast text and extract actual broadcast address 
			String secondLine=(String)output.get(1);
			int bspot=secondLine.indexOf(" broadcast ");
			// bspot+18 requires at least 7 characters after the 11-character " broadcast " marker,
			// which is the length of the shortest dotted address, such as 0.0.0.0.
			if ((bspot>-1)&&(secondLine.length()>=(bspot+18))) {
				// extract the broadcast address
				broadcastAddress=secondLine.substring(bspot+11,secondLine.length()).trim();
				icontinuousErrorCount=0;
			}
			else {
				lerr.ler("Error locating broadcast address from ipconfig output index: "+bspot+" line 2 ->"+secondLine+"<-");
				icontinuousErrorCount++;
			}
		}
		return broadcastAddress;
	}
	
	//Pings an address to determine if the interface is up or down
	boolean pingAddress(String ipToPing) {
		// ping the address 2 times, 
		Exec execer=new Exec();
		newLinkedList output=null;
		try
		{
			output=execer.exec("ping "+ipToPing+" 8 -n 2","RunnerGenericCommandTimeout");
		}
		catch (Exception e) {
			lerr.ler("exec call for ping generated error:",e);
			pcontinuousErrorCount++;
		}
		// Exactly six output lines reset the error count, even when not every packet came back.
		// Only line 5 reporting both packets received means UP.
		if ((output!=null)&&(output.size()==6)) {
			pcontinuousErrorCount=0;
			//look for sent, received, lost
			if (((String)output.get(5)).indexOf(" packets transmitted, 2 packets received, ")>-1) {
				return true;
			}
		}
		return false;
	}

	//gets network interfaces and states via above methods
	//for each interface get broadcast address and ping to determine state
	void getState() {
		getNetInterfacesAndStates();
		for (int i=0;i<netInterfaces.size();i++) {
			String interfaceState=(String)interfaceStates.get(i);
			String interfaceBroadcastAddress="";
			// Every branch adds exactly one state, which keeps pingStates parallel to
			// netInterfaces.
			if (!(interfaceState.equals("UP")))  pingStates.add("DOWN");
			else {
				interfaceBroadcastAddress=getBroadcastAddress((String)netInterfaces.get(i));
				if (interfaceBroadcastAddress.length()==0) {
					//pinging 0 hosts returns true...
					pingStates.add("DOWN");
				}
				else {
					// got a good ip to ping
					if (pingAddress(interfaceBroadcastAddress)) {
						pingStates.add("UP");
					}
					else {
						pingStates.add("DOWN");
					}
				}
			}
		}
	}
	
	//main monitor loop of getting checking for and reporting differences
	void monitor() {
		int sleepTime=Integer.parseInt(SetProperties.getProperty("RunnerNetInterval")) * 1000;
		int errorStop=Integer.parseInt(SetProperties.getProperty("RunnerContinuousErrorStop"));
		long elapseTime=0;
		// continue until maximum errors are exceeded
		while ((lcontinuousErrorCount+icontinuousErrorCount+pcontinuousErrorCount)< errorStop) {
			long startTime=new Date().getTime();
			getState();
			checkChange();
			elapseTime=new Date().getTime()-startTime;
			// An overrun sleeps only 100 ms. For example, a 60 s interval with a 70 s poll gives
			// Thread.sleep(100) instead of a negative time.
			if (elapseTime>sleepTime) elapseTime=sleepTime-100;
			pollCycles++;
			try {
				Thread.sleep(sleepTime-elapseTime);
			}
			catch(Exception e) {
				lerr.ler("Error returned from Network sleep:",e);
			}
		}

		lerr.ler("Network Monitoring Stopping, too many consequtive errors");
	}
	
	public void run() {

		if (SetProperties.getProperty("RunnerNetMonitor").equals("True")) {
			savedNetworkDir=SetProperties.getProperty("RunnerNetDir");
			try {
				readOldState();
			}
			catch (Exception e) {
				lerr.ler("Error returned from attempting to read old Network state:",e);
				removeState();
			}
			monitor();
		}
		else {
			tr.tr("Network Monitoring has been disabled");
		}
		try {
			// The thread parks here instead of returning, whether monitoring stopped or was
			// disabled.
			Thread.sleep(Long.MAX_VALUE);
		}
		catch (Exception e) {
			lerr.ler("Error returned from Network sleep:",e);
		}		
	}

}
