package com.hp.mcps.runner;

import java.io.File;

public class OracleTester {
	
  public static void main(String[] args) {
  	
  	Oracle myOracle = new Oracle();
  	
    // A failure loading properties is reported and ends the run.
    try {SetProperties.setProperties();} catch(Exception e) {System.out.println("Error loading properties: "+e); return;}
    
    // clean up old log files
    if(true){
      // The history, error and log files are deleted before the thread starts, so each run begins
      // with empty files.
      File f1 = new File(SetProperties.getProperty("RunnerHistoryFile"));
      f1.delete();
      f1 = new File(SetProperties.getProperty("RunnerErrorFile"));
      f1.delete();
      f1 = new File(SetProperties.getProperty("RunnerLogFile"));
      f1.delete();
    }

    Thread t = new Thread(myOracle);
    System.out.println("new Thread() "+ (t==null?"fail":"succeed")+"ed.");

    // run
    t.start();

    // wait for the thread to finish
    try { t.join(); } catch(Exception e) {}
  }
}
