/*
 * ServiceGuard cluster or node event that stores the reported values and renders them as XML event
 * details and monitor info. Version and interval come from properties, and the event name doubles
 * as type and submit comment.
 */
package com.hp.mcps.runner;

public class SGOther extends AbstractEvent {
  
  String eventName = "";
  String cluster = "";
  String nodes = "";
  String state = "";
  String monitoredObject = "";
  String reason = "";
  String planned = "";
  
  public SGOther(String ename,long now, String cl, String no, String st, String re, String pl) throws Exception {
    super(now);
    eventName = ename;
    eventType = eventName;
    cluster = cl;
    nodes = no;
    state = st;
    // Counter name: nodes plus SGN when nodes is non-empty, else cluster plus SGC, so each node or
    // cluster is numbered on its own.
    if (nodes.length() > 0) monitoredObject = nodes + "SGN";
    else monitoredObject = cluster + "SGC";
    reason = re;
    planned = pl;
  }

  // build the XML representing the event details
  String eventDetails() {
    // Each call draws a new number from the counter for monitoredObject, and reason and planned
    // are replaced in place by their tagged forms.
    String ns = "";
    if (nodes.length() > 0) ns += "<Node>"+nodes+"</Node>";
    String ss = "";
    if (state.length() > 0) ss += "<State>"+state+"</State>";
	if (reason.length() > 0) reason = "<Reason>"+reason+"</Reason>";
	if (planned.length() > 0) planned = "<Planned>"+planned+"</Planned>";
	return "<EventDetails>"+
	"<ID>"+SNManager.getInstance().getSequenceNumber(monitoredObject)+"</ID>"+
		"<Version>"+SetProperties.getProperty("RunnerSGAppVersion")+"</Version>"+
		"<Cluster>"+cluster+"</Cluster>"+ns+ss+reason+planned+"</EventDetails>";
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
