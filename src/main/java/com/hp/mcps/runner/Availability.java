package com.hp.mcps.runner;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Works out from marker files how the previous run ended, logs the matching events, and starts the
 * monitor threads. Then, forever, it touches the timestamp file once per interval and checks the
 * clock and the threads.
 */
public class Availability {
	//Static Global Variables:
	private static Thread[] tasks = null;
	//generalized thread list, and started count
	private static newLinkedList threads = new newLinkedList();
	private static int threadsStarted = 0;	// Tracking started threads.
	static LogErr lerr = LogErr.getInstance();
	static Trace tra = Trace.getInstance();

	public static void main(String[] args) throws java.lang.Exception{
		SetProperties.setProperties();

		// Exits with a MonitorStop when the clock lies outside RunnerMinDate to RunnerMaxDate.
		DateCheck();
		
		//start timestamp
		String timeStampFile = SetProperties.getProperty("RunnerTimeStampFile");
		int ti = Integer.parseInt( SetProperties.getProperty("RunnerTimeStampInterval") );
		// A zero interval would make the heartbeat loop run without sleeping, so it is refused.
		if(0 == ti) {
			(new MonitorStop(new Date().getTime(), "RunnerTimeStampInterval must be greater than zero")).logEvent();
			//recording previous fault for lumpsend
			(new newFile()).setLastModified( timeStampFile, (new Date()).getTime());
			System.exit(1);
		}
		int slop = Integer.parseInt( SetProperties.getProperty("RunnerSlopTime") );
		// Seconds to milliseconds in an int, which holds up to 2147483647 ms, about 24.8 days.
		int interval = ti * 1000;
		int tolerance = slop * 1000;
		long currentTime = (new Date()).getTime();
		String plannedtime = SetProperties.getProperty("RunnerPlannedDowntimeFile");
		// Boot time in epoch milliseconds.
		long uptime = get_uptime();
		
		File timeStamp = new File(timeStampFile);
		// The timestamp's modification time is the last moment the previous run was known alive.
		if(timeStamp.exists()){
			File noUp = new File(SetProperties.getProperty("RunnerNoUpEventFile"));
			// With the noUp file present and a timestamp younger than RunnerCycleTime seconds, the
			// stop events were already logged and are not repeated.
			if( noUp.exists() && (timeStamp.lastModified() + Integer.parseInt(SetProperties.getProperty("RunnerCycleTime")) * 1000) > (new Date()).getTime() ){
				//when a up event is sent this prevents submitting multiple of these events.
			}else{
				//Availability was willfully terminated
				if(new File(SetProperties.getProperty("RunnerMonitorReasonFile")).exists()) {
					(new MonitorStop(timeStamp.lastModified(), "")).logEvent(true, false);
				}
			
				else if(new File(plannedtime).delete()){
					//planned downtime: no down event
				}else{
					//was an unexpected stop
					//the later of the event threshold file and the timestamp marks the down time
					long plannedstart = (new File(SetProperties.getProperty("RunnerEventThresholdFile"))).lastModified();
					// File.lastModified() is 0 for a missing file, so the timestamp then wins.
					if(plannedstart<timeStamp.lastModified())
						plannedstart = timeStamp.lastModified();
					// Recorded only while noUp is absent, so a second start does not move the down
					// time.
					if(!noUp.exists()) //DownEvent not sent yet
						(new newFile()).setLastModified( SetProperties.getProperty("RunnerLastDowntimeFile"), plannedstart );
					//the system was rebooted after Availability went down
					if( uptime > timeStamp.lastModified() ) {
						(new DownEvent( plannedstart )).logEvent(true, false );
					}
				}
				// A boot earlier than the last timestamp means the host stayed up and only the
				// runner stopped.
				if(uptime<timeStamp.lastModified()){
					(new MonitorStop( timeStamp.lastModified(), "Discovered System has been up for some time")).logEvent(true, false);
				}
			}
		}
		else{
		    (new newFile()).create( timeStampFile );
		    (new newFile()).setLastModified( timeStampFile, (new Date()).getTime() );
		}

		File noup = new File(SetProperties.getProperty("RunnerNoUpEventFile"));
		// delete() is true only if the file existed, so noUp suppresses exactly one UpEvent and is
		// used up.
		if(noup.delete()){
			//no up event when the noup file existed
		} else {
			(new UpEvent( currentTime )).logEvent(true, false);
		}
		(new File(plannedtime)).delete();

		// A negative difference means the timestamp lies in the future, so the clock was set back.
		long timeDiff = (new Date()).getTime() - timeStamp.lastModified();
		if(timeDiff<0) // Logging Clock Change if needed
			(new ClockChange((new Date()).getTime(), timeDiff)).logEvent(true, false);


		//create removed events for monitors that are gone.
		checkRemovedTasks();

		// Task monitors start first. threadsStarted counts every started thread, and the loop
		// compares it with Thread.activeCount(), which also includes the main thread, so one dead
		// thread makes the two equal.
		setupTasks();
		startTasks();
		//adding collection of the services if they exist and updates
		startThread(new ServiceGuard());
		//adding the oracle Monitor
		startThread(new Oracle());
		//adding the network Monitor
		startThread(new Network());
		//adding the HS/SM
		startThread(new HSManage());
		//adding the dirclean
		startThread(new DirClean());
		//adding the HB
		startThread(new HB());

		// Submitting Event.
		(new Submit()).SubmitData("", SetProperties.getProperty("RunnerLongAppID"));
		// Accepted sleep length per loop; an interval of 60 and a slop of 5 accept 55000 to 65000
		// ms. Anything outside that is logged as a ClockChange.
		int topTolerance = interval + tolerance;
		int downTolerance = interval - tolerance;

		currentTime = (new Date()).getTime();
		long lastLoop = 0;

		(new newFile()).setLastModified(timeStampFile,((new Date()).getTime()));
		// Sleep unconditionally after each timestamp. Don't sleep before
		// first timestamp.  This minimizes the down loss when restarting
		// after an intentional shutdown.
		do{
			// Setting inital time to check if the clock changed
			long currentSleepTime = (new Date()).getTime();
			//Sleep Thread for the timestamp interval
			Thread.sleep( interval );
			// Getting how much time has passed since we have slept.
			long SleepTime = ((new Date()).getTime()) - currentSleepTime;
			// detects if the system clock changed during the last sleep and creates and submits
			// an event if it did.
			if( SleepTime > topTolerance || SleepTime < downTolerance ) {
				(new ClockChange((new Date()).getTime(), SleepTime)).logEvent();
			}
			
			//timestamp
			(new newFile()).setLastModified(timeStampFile, (new Date()).getTime());

			//catch thread failures in addition to the generic catch
			if(threadsStarted >= Thread.activeCount()) {
				//report to one of the stop files for submission
				(new MonitorStop( (new Date()).getTime(), "Thread Death Detected "+threadsStarted+" started "+Thread.activeCount()+" currently running")).logEvent();
				//recording previous fault for lumpsend
				(new newFile()).setLastModified( timeStampFile, (new Date()).getTime() );
				//exit as down
				System.exit(1);
			}
		}while(true);
	}
	
	/**
	 * Parses forms like "3 days,  4:05" or "12 min". "3 days, 4:05" gives 76 h, 4565 min, 273900
	 * s, so the result is now - 273900000. If the command fails, the result is the current time.
	 */
	private static long get_uptime(){
		long uptime = 0;		
		long currentTime = (new Date()).getTime();
		Exec uptime_exec = new Exec();
		newLinkedList rawUptime = null;
		try{
			rawUptime = uptime_exec.exec( SetProperties.getProperty("RunnerUptimeCommand"), "RunnerUptimeTimeout");
		}
		catch(Exception e){
			lerr.ler("exec call for uptime generated error:",e);
		}
		//Setting up location to store uptime
		int days = 0;
		int hours=0;
		int min=0;
		if(rawUptime!=null){
			// Reading uptime output
			String temp = (String) rawUptime.get(0);
			tra.tr("Uptime Command Output: "+temp);
			int upLoc = temp.indexOf(" up ");
			int userLoc = temp.indexOf(" user");
			// Keeps only the text between " up " and " user", and only when both are found in that
			// order.
			if(userLoc>0&&upLoc>0&&(userLoc>upLoc)){
				temp = temp.substring(upLoc+4,userLoc);
			}
			tra.tr("Up portion of Uptime Command Output: "+temp);
			// Setting up space to put day, hour and minute
			String dayS = "";
			String offset = "";
			int day = temp.indexOf(" day");
			// Checking uptime string to see if it has days displayed in it
			if(day > 0){
				// Seperating day from rest of string
				tra.tr("days string ->"+temp.substring(0, day) + "<-");
				dayS = temp.substring(0, day);
				days = Integer.parseInt( dayS );
				tra.tr("days = " + days);
				// Drops everything up to the first comma, leaving the hour or minute part.
				temp = temp.substring( temp.indexOf(",") + 1, temp.length() );
				tra.tr("line is now ->"+temp + "<-");
			}
			// Same process as above, but seperating hour from rest of uptime string
			int hour = temp.indexOf(" hr");
			if(hour > 0){
				String hours_temp = "";
				hours_temp = temp.substring(0, hour).trim();
				tra.tr("hours string ->"+hours_temp + "<-");
				hours = Integer.parseInt( hours_temp );
				tra.tr("hours = " + hours);
				temp = temp.substring( temp.indexOf(",") + 1, temp.length() );
				tra.tr("line is now ->"+temp + "<-");
			}
			// Same process as above, but grabbing minutes out of the string.
			int min1 = temp.indexOf(" min");
			if(min1 > 0){
				String min_temp = "";
				min_temp = temp.substring(0, min1).trim();
				tra.tr("min string ->"+min_temp + "<-");
				min = Integer.parseInt( min_temp );
				tra.tr("min = " + min);
				temp = temp.substring( temp.indexOf(",") + 1, temp.length() );
				tra.tr("line is now ->"+temp + "<-");
			}
			// The leading space keeps c - 2 in range: "4:05" becomes " 4:05", c is 2, and " 4"
			// trims to "4".
			String temp_ = " " + temp;
			// If there is a colon present, must get minute and hour
			if(temp_.indexOf(":")>0){
				// index of the colon between hours and minutes
				int c = temp_.indexOf(":");
				String hours_temp = "";
				String min_temp = "";
				hours_temp = temp_.substring(c - 2, c).trim();
				tra.tr(": hours string ->"+hours_temp + "<-");
				//calculating number out of the string
				hours = Integer.parseInt( hours_temp );
				//ditto above for minute
				min_temp = temp_.substring(c+1, c + 3).trim();
				tra.tr(": min string ->"+min_temp + "<-");
				min = Integer.parseInt( min_temp );
				tra.tr(": hours = " + hours + " : min = " + min);
			}  
		}
		// Convert the parsed days, hours and minutes into the boot time.
		int hoursShown = hours + 24*days;
		int minShown = min + hoursShown*60;
		long secondsShown = minShown*60;
		tra.tr("hours = "+hoursShown+" min = "+minShown+" seconds = "+secondsShown);
		tra.tr("current time = "+ currentTime);
		uptime = currentTime-(secondsShown*1000);
		tra.tr("uptime time = "+uptime);	
		tra.tr("Uptime Command Indicates Last Boot Time: "+(new Date(uptime))); 		   
	    	
		return uptime;
	}
	
	/**
	 * Monitor names present in the state directory but no longer in the monitor directory get a
	 * REMOVED event, and their state file is deleted.
	 */
	private static void checkRemovedTasks(){
		String monitorStateDir = SetProperties.getProperty("RunnerMonitorStateDir");
		String[] previous = (new File(monitorStateDir)).list();
		String[] current = (new File(SetProperties.getProperty("RunnerMonitorDir"))).list();
		int good = 0;
		//create a removed event for any missing ones.
		for(int i=0; i<previous.length; i++) {
			good = 0;
			for(int j=0; j<current.length; j++) {
				if(previous[i].equals(current[j])) {
					good = 1;
				}
			}
			if(good == 0) {
				try{
					Event newS = new Event( (new Date()).getTime(), "", "REMOVED", previous[i], SetProperties.getProperty("RunnerUserMonitorVersion"), "0","","");
					newS.logEvent();
				}
				catch(Exception e){
					lerr.ler("Error returned from attempting to generate a REMOVED event:",e);
				}
				//removing state file
				(new File(monitorStateDir+System.getProperty("file.separator")+previous[i])).delete();
			}
		}
	}
	
	/**
	 * t must be a Runnable. Each start is counted for the thread-death check and followed by a
	 * one-second pause.
	 */
	private static void startThread(Object t){
		Thread now = new Thread((Runnable)t);
		if(now == null)
			lerr.ler("Failed to start thread");
		else{
			//start the thread
			now.start();
			threads.add(now);
			threadsStarted++;
			try{
				Thread.sleep(1000);
			}catch(Exception e){
				lerr.ler("sleep error:",e);
			}
		}
	}

	private static void setupTasks() {//creates a task monitor for each file in the monitor directory
		String monitorDir = SetProperties.getProperty("RunnerMonitorDir");
		String[] monitorFiles = (new File(monitorDir)).list();
		
		newLinkedList tasks = new newLinkedList();
		
		TaskMonitor currentMonitor = null;
		for(int i=0; i<monitorFiles.length; i++) {
			currentMonitor = new TaskMonitor( monitorDir+System.getProperty("file.separator")+monitorFiles[i] );
			tasks.add(currentMonitor);
		}
		// TaskMonitor must be a Thread for this array store to succeed.
		Availability.tasks = tasks.toArray(new Thread[monitorFiles.length]);
	}

	private static void startTasks(){
		for(int i=0;i<tasks.length;i++){
			(tasks[i]).start();
			threadsStarted++;
			try{
				Thread.sleep(1000);
			}catch(Exception e){
				lerr.ler("sleep error:",e);
			}
		}
	}

	private static void endTasks() {//not called
		for(int i=0; i<tasks.length; i++) {
			(tasks[i]).interrupt();
		}
	}
		
	/**
	 * Dates are yyyyMMdd at local midnight. One is subtracted from the month because Calendar
	 * months start at 0, so "20000131" becomes 2000, 0, 31. The max day itself is out of range
	 * after its midnight.
	 */
	private static void DateCheck()throws java.lang.Exception{
		String minYMD = SetProperties.getProperty("RunnerMinDate");
		String maxYMD = SetProperties.getProperty("RunnerMaxDate");
		
		GregorianCalendar minTime = new GregorianCalendar( Integer.parseInt( minYMD.substring(0,4) ) , Integer.parseInt( minYMD.substring(4,6) ) - 1 , Integer.parseInt( minYMD.substring(6,8) ) , 0 , 0 , 0 );
		tra.tr("Min Year = "+ minYMD.substring(0,4) +" Min Month = "+ minYMD.substring(4,6) +" Min Day = "+ minYMD.substring(6,8) );

		GregorianCalendar maxTime = new GregorianCalendar( Integer.parseInt( maxYMD.substring(0,4) ) , Integer.parseInt( maxYMD.substring(4,6) ) - 1 , Integer.parseInt( maxYMD.substring(6,8) ) , 0 , 0 , 0 );
		tra.tr("Max Year = "+ maxYMD.substring(0,4) +" Max Month = "+ maxYMD.substring(4,6) +" Max Day = "+ maxYMD.substring(6,8) );
		Date tempMin = minTime.getTime();
		long min = tempMin.getTime();
		Date tempMax = maxTime.getTime();
		long max = tempMax.getTime();
		
		long currentTime = (new Date()).getTime(); 
		
		if( currentTime<min || currentTime>max ) {
			//create a runner stopped event and then exit.
			(new MonitorStop( (new Date()).getTime(), "System Clock is currently set to "+ new Date() +" System Clock must be in the range of "+minTime.getTime()+" to "+maxTime.getTime()+" for application to operate")).logEvent();
			System.exit(1);
		}
	}

	private static void usage() {
		System.out.println("\nUsage: jre -DRunnerValuePairFile=<Value Pair File location> [-DDebug=true] runner.Availability");
	}
}
