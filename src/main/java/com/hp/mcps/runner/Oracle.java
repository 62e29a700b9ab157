package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Watches each Oracle instance listed in oratab by counting its processes, logs UP/DOWN changes,
 * and keeps the last reported state in savedOracleDir.
 */
public class Oracle implements Runnable {
	
	Trace tr=Trace.getInstance();
	LogErr lerr=LogErr.getInstance();
	
	newLinkedList dbs=new newLinkedList();
	newLinkedList states=new newLinkedList();
	newLinkedList olddbs=new newLinkedList();
	newLinkedList oldStates=new newLinkedList();
	
	int continuousErrorCount=0;
	String oldCompare="";
	String newCompare="";
	String savedOracleDir="";
	long pollCycles=0;

	String reason="";
	String planned="";

	//read in from state files system state info
	//read over state info from last runs of System state
	Object readOldObject(String oldFile) throws Exception {
		Object ret=null;
		String fullOldFile=savedOracleDir+System.getProperty("file.separator")+oldFile;
		ObjectInputStream ois=new ObjectInputStream(new FileInputStream(fullOldFile));
		ret=ois.readObject();
		ois.close();
		return ret;
	}
	
	/**
	 * The directory delete succeeds only once both files are gone.
	 */
	void removeState() {
		String oFile=savedOracleDir+System.getProperty("file.separator")+"dbs";
		File f1=new File(oFile);
		f1.delete();
		oFile=savedOracleDir+System.getProperty("file.separator")+"states";
		f1=new File(oFile);
		f1.delete();		
		f1=new File(savedOracleDir);
		f1.delete();		
	}
	
	
	void readOldState() throws Exception {
		File oracleDir=new File(savedOracleDir);
		if (oracleDir.exists()) {
			try {
				// Both lists must load; on any failure both start empty and the saved files are
				// removed.
				olddbs=(newLinkedList)readOldObject("dbs");
				oldStates=(newLinkedList)readOldObject("states");
			}
			catch ( Exception e) {
				lerr.ler("Error reading old Oracle states ",e);
				olddbs=new newLinkedList();
				oldStates=new newLinkedList();
				removeState();
			}

			//first check to see if downtime occurred since last run, if so, notify that databases were down...
			String tsFile=SetProperties.getProperty("RunnerTimeStampFile");
			if ((oldStates.size()>0)&&(new File(tsFile)).exists()) {
				long lastRun=newFile.lastModified(tsFile);
				int interval=Integer.parseInt(SetProperties.getProperty("RunnerCycleTime"));
				// A timestamp older than RunnerCycleTime seconds means the runner was down.
				// Databases not already DOWN are reported DOWN at the last downtime file's time.
				if (((interval*1000)<(new Date().getTime()-lastRun))) {
					// downtime has happened, log and set to DOWN
					long downTime=newFile.lastModified(SetProperties.getProperty("RunnerLastDowntimeFile"));
					for (int i=0;i<oldStates.size();i++) {
						if (!((String)oldStates.get(i)).equals("DOWN")) {
							Event downEvent=new Event(downTime,(String)olddbs.get(i),
							"DOWN","Oracle",
							SetProperties.getProperty("RunnerOracleVersion"),
							SetProperties.getProperty("RunnerOracleInterval"),"System Down","");
							downEvent.logEvent(true,false);
						}
					}
					oldStates.clear();
					// Rebuilt from olddbs so names and states stay parallel.
					for (int i=0;i<olddbs.size();i++) oldStates.add("DOWN");
					saveObject("states",oldStates);
				}
				else {
					pollCycles=Long.parseLong(SetProperties.getProperty("RunnerStartCycles"))+1;
				}
			}
			// Same format as newCompare so an unchanged state compares equal.
			for (int i=0;i<olddbs.size();i++) {
				oldCompare+=(String)olddbs.get(i)+(String)oldStates.get(i);
			}
		}
	}
	
	void saveObject(String fileName,Object obj) throws Exception {
		String oFile=savedOracleDir+System.getProperty("file.separator")+fileName;
		File f1=new File(oFile);
		f1.delete();
		ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(oFile));
		oos.writeObject(obj);
		oos.close();
	}
	
	void saveState() throws Exception {
		File f=new File(savedOracleDir);
		if (!(f.exists())) {
			if (!(f.mkdir())) lerr.ler("Unable to create Oracle dir");
		}
		try
		{
			saveObject("dbs",dbs);
			saveObject("states",states);
		}
		catch (Exception e){
			lerr.ler("Error saving Oracle states ",e);
			// Removing both files keeps a mismatched pair from being read back.
			removeState();
		}

	}

	void dumpState() {
		for (int i=0;i<olddbs.size();i++) {
			tr.tr("Old Databases ->"+olddbs.get(i)+"<- state ->"+oldStates.get(i)+"<-");
		}
		for (int i=0;i<dbs.size();i++) {
			tr.tr("Databases ->"+dbs.get(i)+"<- state ->"+states.get(i)+"<-");
		}
	}

	
	private void determineReasons() {
		reason="";
		planned="";
	}
	
	//report any differences between the current state and the state last reported and preserved
	void reportDiffs() throws Exception {
		determineReasons();

		long cTime=new Date().getTime();
		for (int i=0;i<dbs.size();i++) {
			int j=olddbs.indexOf(dbs.get(i));
			if (j==-1) {
				//create an add event
				Event addEvent=new Event(cTime,(String)dbs.get(i),
					"FOUND","Oracle",
					SetProperties.getProperty("RunnerOracleVersion"),
					SetProperties.getProperty("RunnerOracleInterval"),"","");
				addEvent.logEvent(true,false);
				//create an initial state event, OtherAttributes will be blank, for current up or down
				Event statusEvent=new Event(cTime,(String)dbs.get(i),
					 (String)states.get(i),
					"Oracle",
					SetProperties.getProperty("RunnerOracleVersion"),
					SetProperties.getProperty("RunnerOracleInterval"),"","");
				statusEvent.logEvent(true,false);
			}
			else {
				if (!((String)states.get(i)).equals(oldStates.get(j))) {
					//found differences since last time
					Event diffEvent=new Event(cTime,(String)dbs.get(i),
					(String)states.get(i),"Oracle",
					SetProperties.getProperty("RunnerOracleVersion"),
					SetProperties.getProperty("RunnerOracleInterval"),reason,planned);
					diffEvent.logEvent(true,false);
				}
//				save this one so we can see what has been removed from before
				olddbs.remove(j);
				oldStates.remove(j);
			}
		}
//		create remove events for anything left over
		for (int i=0;i<olddbs.size();i++) {
			Event removeEvent=new Event(cTime,(String)olddbs.get(i),
			"REMOVED","Oracle",
			SetProperties.getProperty("RunnerOracleVersion"),
			SetProperties.getProperty("RunnerOracleInterval"),"","");
			removeEvent.logEvent(true,false);
		}
		Submit subM=new Submit();
		subM.SubmitData("",SetProperties.getProperty("RunnerLongAppID"));
	}

	//Look for differences between old state and state just found, if so report
	void checkChange() {
		newCompare="";
		//dbs/states can never get out of sync, so only check dbs and states;
		for (int i=0;i<dbs.size();i++) {
			newCompare+=((String)dbs.get(i))+((String)states.get(i));
		}
		if (newCompare.equals(oldCompare)) {
			tr.tr("No changes found");
			
		}
		else {
			tr.tr("found changes");
			// report differences
			try {reportDiffs();} catch (Exception e) {lerr.ler("Error returned from attempting to send Oracle events:",e);}
			// save new state
			try {saveState();} catch (Exception e) {lerr.ler("Error returned from attempting to save Oracle state:",e);}
			oldCompare=newCompare;
			// olddbs gets a copy because dbs is the list polled every cycle, while states is
			// replaced with a new list.
			olddbs.clear();
			for (int i=0;i<dbs.size();i++) olddbs.add(dbs.get(i));
			oldStates.clear();
			oldStates=states;
			states=new newLinkedList();
		}
	}
	
	//checks the process list for each database to determine its state
	void getState() {
		//use the process list command with -fu to get process information
		String psCommand=SetProperties.getProperty("RunnerProcessListCommand")+" -fu "+SetProperties.getProperty("RunnerOracleUID");
		Exec execer=new Exec();
		newLinkedList processList=null;
		try
		{
			processList=execer.exec(psCommand,"RunnerOracleTimeout");
		}
		catch (Exception e) {
			lerr.ler("exec call for Oracle process listing generated error:",e);		
		}
		states.clear();
		if (processList!=null) {
			// Any output resets the error count; a failed listing counts an error and marks every
			// database DOWN.
			continuousErrorCount=0;
			for (int i=0;i<dbs.size();i++) {
				int ora_pmon=0;
				String dbInstName=(String)dbs.get(i);
				for (int j=0;j<processList.size();j++) {
					String processEntry=(String)processList.get(j);
					int oracleEntry=processEntry.indexOf(SetProperties.getProperty("RunnerOracleProcessPreface"));
					int databaseEntry=(processEntry+" ").indexOf("_"+dbInstName+" ");
					// A process counts only when the RunnerOracleProcessPreface text appears
					// before "_<instance>" in the line, and the instance name ends there.
					if ((oracleEntry>-1)&&(oracleEntry<databaseEntry)) {
						//found a db entry, count it
						ora_pmon++;
					}
				}	
				//once all db entries counted check against limit to be up
				if (ora_pmon>Integer.parseInt(SetProperties.getProperty("RunnerOracleUpLimit"))) states.add("UP");
				else states.add("DOWN");
			}
		}
		else {
			//set all to down and assume not found
			continuousErrorCount++;
			for (int i=0;i<dbs.size();i++) {
				states.add("DOWN");
			}
		}
	}
	
	//main monitor loop of getting checking for and reporting differences
	void monitor() {
		int sleepTime=Integer.parseInt(SetProperties.getProperty("RunnerOracleInterval")) * 1000;
		int errorStop=Integer.parseInt(SetProperties.getProperty("RunnerContinuousErrorStop"));
		long elapseTime=0;
		// continue until maximum errors are exceeded
		while ((continuousErrorCount)< errorStop) {
			long startTime=new Date().getTime();
			getState();
			checkChange();
			//may need to adjust sleep next time if this one was too long, careful to avoid neg numbers, and slower big machines
			elapseTime=new Date().getTime()-startTime;
			// An overrun sleeps only 100 ms. For example, a 30 s interval with a 35 s poll gives
			// Thread.sleep(100).
			if (elapseTime>sleepTime) elapseTime=sleepTime-100;
			pollCycles++;
			try {
				Thread.sleep(sleepTime-elapseTime);
			}
			catch(Exception e) {
				lerr.ler("Error returned from Oracle sleep:",e);
			}
		}

		lerr.ler("Oracle Monitoring Stopping, too many consequtive errors");
	}

	//reads the oracle instance listing to determine what instance names need to be watched the process list for	
	private void readOratab() {
		String line="";
		try {
			BufferedReader fOratab=new BufferedReader(new InputStreamReader(new FileInputStream (SetProperties.getProperty("RunnerOracleOratab"))));
			while ((line=fOratab.readLine())!=null) {
				// Skips blank lines, lines starting with '#' or "*:", and lines without ':'. The
				// instance name is the text before the first ':'.
				if ((line.length()>0)&&
					(line.indexOf("#")!=0)&&
					(line.indexOf(":")!=-1)&&
					(line.indexOf("*:")!=0)) {
					line=line.trim();
					dbs.add(line.substring(0,line.indexOf(":")));
					// A placeholder state keeps states parallel to dbs until getState rebuilds it.
					states.add("ERROR");
					tr.tr("database found ->"+line.substring(0,line.indexOf(":"))+"<-");
				}
			}
			fOratab.close();
		}
		catch (Exception e) {
				lerr.ler("Error reading oratab file:",e);
		}
	}
	
	public void run() {
			
		if (SetProperties.getProperty("RunnerOracleMonitor").equals("True")) {
			savedOracleDir=SetProperties.getProperty("RunnerOracleDir");
			try {
				readOldState();
			}
			catch (Exception e) {
				lerr.ler("Error returned from attempting to read old Oracle state:",e);
				removeState();
			}
			File oratab=new File(SetProperties.getProperty("RunnerOracleOratab"));
			if (oratab.exists()) {
				readOratab();
				if (dbs.size()>0) monitor();
				else checkChange();
			}
			else {
				tr.tr("Oracle not found on system");
				checkChange();
				tr.tr("Oracle monitoring stopping, nothing to monitor");
			}
		}
		else {
			tr.tr("Oracle Monitoring has been disabled");
		}

		try {
			// The thread parks here instead of returning.
			Thread.sleep(Long.MAX_VALUE);
		}
		catch (Exception e) {
			lerr.ler("Error returned from Oracle sleep:",e);
		}		

	}
}
