package com.hp.mcps.runner;

public class ServiceGuardTester {
  public static void main(String[] args) {
  	ServiceGuard ems = new ServiceGuard();
  	// Property load errors are ignored, and no log files are cleared here.
  	try {SetProperties.setProperties();} catch(Exception e) {}
  	
    Thread t = new Thread(ems);
    System.out.println("new Thread() "+ (t==null?"fail":"succeed")+"ed.");

    t.start();

    // wait for the thread to finish
    try { t.join(); } catch(Exception e) {}
  }
}
