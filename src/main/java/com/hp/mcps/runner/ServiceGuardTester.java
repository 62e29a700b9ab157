package com.hp.mcps.runner;

public class ServiceGuardTester {
  public static void main(String[] args) {
  	ServiceGuard serviceGuard = new ServiceGuard();
  	// A property load error is reported and ends the run; no log files are cleared here.
  	try {SetProperties.setProperties();} catch(Exception e) {System.out.println("Error loading properties: "+e); return;}
  	
    Thread t = new Thread(serviceGuard);
    System.out.println("new Thread() "+ (t==null?"fail":"succeed")+"ed.");

    t.start();

    // wait for the thread to finish
    try { t.join(); } catch(Exception e) {}
  }
}
