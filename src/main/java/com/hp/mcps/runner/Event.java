/*
 * Builds a monitor event whose type joins monitor name, type and status, and whose details carry a
 * sequence number with optional reason and planned tags.
 */
package com.hp.mcps.runner;

public class Event extends AbstractEvent
{

	String monitorName = "", monitorVersion = "", monitoredObject = "", interval = "", reason = "", planned = "";

	public Event(long curTime, String type, String status, String name, String version, String int1, String reason1,
			String planned1) throws Exception
	{
		super(curTime);

		//Example: EventType="<Monitor name>IMONITOR Success</EventType>" 
		//Example: EventType="<Monitor name>SMONITOR Started</EventType>"

		eventType = name + type + status;

		monitorName = name;

		monitorVersion = version;

		monitoredObject = type + name;

		interval = int1;

		reason = reason1;

		planned = planned1;
	}

	String otherInfo()
	{
		return "<Monitor><Name>" + monitorName + "</Name>" + "<Version>" + monitorVersion + "</Version>" + "<Interval>"
				+ interval + "</Interval>" + "</Monitor>";
	}

	String submitDataComment()
	{
		return eventType;
	}

	String eventDetails()
	{
		// Gives no details when both MONITOR and ERROR occur past the first character of
		// monitoredObject, which is type followed by name.
		if ( monitoredObject.indexOf( "MONITOR" ) > 0 && monitoredObject.indexOf( "ERROR" ) > 0 ) return "";

		//Example: <EventDetails><ID>1</ID><Reason>USER</Reason><Planned>Y</Planned></EventDetails>

		if ( reason.length() > 0 ) reason = "<Reason>" + reason + "</Reason>";
		if ( planned.length() > 0 ) planned = "<Planned>" + planned + "</Planned>";

		// The sequence number is taken per monitoredObject, so each type and name pair counts on
		// its own.
		return "<EventDetails><ID>" + SNManager.getInstance().getSequenceNumber( monitoredObject ) + "</ID>" + reason
				+ planned + "</EventDetails>";
	}
}
