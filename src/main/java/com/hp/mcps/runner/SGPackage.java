/*
 * ServiceGuard package event that stores the reported values and renders them as XML event
 * details, listing every node, plus monitor info. Version and interval come from properties, and
 * the event name doubles as type and submit comment.
 */
package com.hp.mcps.runner;

public class SGPackage extends AbstractEvent {
  
  String eventName = "";
  String cluster = "";
  newLinkedList nodes = null;
  String spackage = "";
  String state = "";
  String assigned = "";
  String monitoredObject = "";
  String reason = "";
  String planned = "";
  
  public SGPackage(String ename,long now, String cl, newLinkedList no, String pa, String st, String as, String r, String p) throws Exception {
    super(now);
    eventName = ename;
    eventType = eventName;
    cluster = cl;
    nodes = no;
    spackage = pa;
    state = st;
    assigned = as;
    // Package name plus SGP names the sequence counter, so each package is numbered apart from
    // node and cluster events.
    monitoredObject = spackage + "SGP";
    reason = r;
    planned = p;
  }
  
  // build the XML representing the event details
  String eventDetails() {
    // One Node element per list entry in list order, none for an empty list. Each call also draws
    // the next sequence number and rewraps reason and planned in place.
    String ns = "";
	for(int i=0;i<nodes.size();i++) {
			ns += "<Node>"+nodes.get(i)+"</Node>";
	}
	if (reason.length() > 0) reason = "<Reason>"+reason+"</Reason>";
	if (planned.length() > 0) planned = "<Planned>"+planned+"</Planned>";
	return "<EventDetails>"+
	"<ID>"+SNManager.getInstance().getSequenceNumber(monitoredObject)+"</ID>"+
		"<Version>"+SetProperties.getProperty("RunnerSGAppVersion")+"</Version>"+
		"<Cluster>"+cluster+"</Cluster>"+ns+"<Package>"+spackage+"</Package>"+
			"<State>"+state+"</State><Assigned>"+assigned+"</Assigned>"+
				reason+planned+"</EventDetails>";
  }
  
  // build the XML describing the monitor
  String otherInfo() {
    return "<Monitor><Name>ServiceGuard</Name>"+
      "<Version>"+SetProperties.getProperty("RunnerSGVersion")+"</Version>"+
      "<Interval>"+SetProperties.getProperty("RunnerSGInterval")+"</Interval>"+
      "</Monitor>";
  }
  
  String submitDataComment() {
    return eventName;
  }
  
}
