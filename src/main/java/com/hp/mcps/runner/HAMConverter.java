/*
 * Audits the event history file and prints a report. readFile passes each line that holds the
 * header tags in order to checks. checks updates static state for ID order, install, first and
 * last event time and the Up/Down pattern. finalCheck appends the results to the shared list ll.
 * All state is static and never reset, so main calls readFile once and then rptList, which prints
 * what readFile left along with the time zone offset and event time range.
 */
package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HAMConverter
{
	LogErr lerr = LogErr.getInstance();

	Trace tr = Trace.getInstance();

	/**
	 * Lists the tags in the order they must appear in an event line; an item is the text between
	 * two neighbouring entries.
	 */
	private static String[] strs = { "<Event><Header><TimeStr>", "</TimeStr><EpochTime>", "</EpochTime><ID>",
			"</ID><EventType>", "</EventType><Timezone>", "</TimezoneId><Offset>", "</NTPD></Header><Application><Name>",
			"</Name><Version>", "</Version>", "</Application><Subject><ID>", "</ID><Name>", "</Name><System><IPAddress>",
			"</IPAddress><OSType>", "</OSType><OSVersion>", "</OSVersion><HWModel>", "</HWModel></System></Subject>",
			"</Event>" };

	private static String[] monitorStrs = { "<Monitor><Name>", "</Name><Version>", "</Version></Monitor>" };

	/**
	 * Index of the tag just before an item; getItem reads up to the next entry. Example: IdStr 2
	 * yields the header ID, and OSTypeStr 12 yields the OSType.
	 */
	private static int TimeStr = 0;

	private static int EpochTime = 1;

	private static int IdStr = 2;

	private static int TypeStr = 3;

	private static int VerStr = 7;

	private static int SystemIDStr = 8;

	private static int NameStr = 10;

	private static int OSTypeStr = 12;

	private static int ModelStr = 14;

	private static int OtherStr = 15;

	private static long rval = 0;

	private static boolean installFound = false;

	private static newLinkedList ll = null;

	private static boolean firstEvent = false;

	private static long lastIdFound = -1;

	private static boolean seqOk = true;

	private static boolean systemUp = false;

	private static boolean downLast = false;

	private static long probSeqId = 0;

	private static String installTime = "";

	private static boolean firstEventSeen = false;

	private static long firstEventTime = 0l;

	private static long lastEventTime = 0l;

	private static String HAMString1 = "";

	/**
	 * A tag found in the line must be followed by the next tag in strs at the same or a later
	 * position, while an absent tag passes. Because EpochTime must be present, every tag from it
	 * to </Event> has to appear in order, and only the first tag may be missing.
	 */
	private static boolean eventFound( String ev ) throws Exception
	{
		boolean rv = true;

		if ( ev.indexOf( strs[EpochTime] ) == -1 ) rv = false;

		for ( int i = 0; i < strs.length - 1; i++ )
		{
			if ( ev.indexOf( strs[i] ) > ev.indexOf( strs[i + 1] ) ) rv = false;
		}

		return rv;
	}

	private static boolean nonSystemEventFound( String ev ) throws Exception
	{
		boolean rv = true;

		if ( ev.indexOf( strs[EpochTime] ) == -1 ) rv = false;

		for ( int i = 0; i < strs.length - 1; i++ )
		{
			if ( ev.indexOf( strs[i] ) > ev.indexOf( strs[i + 1] ) ) rv = false;

		}

		return rv;
	}

	private static String getItem( String inStr, int which ) throws Exception
	{
		return inStr.substring( inStr.indexOf( strs[which] ) + strs[which].length(), inStr.indexOf( strs[which + 1] ) );
	}

	private static void checks( String ev ) throws Exception
	{
		// IDs must rise by one, and the first ID seeds lastIdFound so that it passes. Example: for
		// 5, 6, 8, lastIdFound goes 4, 5, 6; then 8 is not 7, so seqOk turns false and lastIdFound
		// stays at 6.
		long lval = Long.parseLong( getItem( ev, IdStr ) );

		if ( lval == 0 )
		{
			firstEvent = true;
		}

		if ( lastIdFound < 0 )
		{
			lastIdFound = lval - 1;
		}

		if ( lastIdFound != lval - 1 )
		{
			seqOk = false;
		}
		else
		{
			lastIdFound = lval;
		}

		String type = getItem( ev, TypeStr );

		// Only the first accepted line can supply install details, and its epoch time starts the
		// range; later lines move the end of it.
		if ( !firstEventSeen )
		{
			if ( type.equals( "Install" ) )
			{
				installFound = true;

				installTime = getItem( ev, TimeStr );

				HAMString1 = getItem( ev, OSTypeStr ) + "," + getItem( ev, VerStr ) + "," + "GetCustName,"
						+ "GetCustID," + "GetCountryCode," + "\"" + getItem( ev, NameStr ) + "\"" + ","
						+ "1" + "," + "\"" + getItem( ev, ModelStr ) + "\"" + "," + "\"" + getItem( ev, SystemIDStr )
						+ "\"" + "," + "\"" + "\"" + "GetSupportHandle";
			}

			firstEventSeen = true;

			firstEventTime = Long.parseLong( getItem( ev, EpochTime ) );
		}
		else
		{
			lastEventTime = Long.parseLong( getItem( ev, EpochTime ) );
		}

		// probSeqId keeps the ID of the latest break in the pattern: Up while already up, Down or
		// Shutdown while not up, or any other event except Upgrade straight after a Down or
		// Shutdown.
		if ( type.equals( "Up" ) )
		{
			if ( systemUp ) probSeqId = lval;

			systemUp = true;

		}
		else if ( type.equals( "Down" ) || type.equals( "Shutdown" ) )
		{

			if ( systemUp == false ) probSeqId = lval;

			systemUp = false;

			downLast = true;

		}
		else if ( downLast && !type.equals( "Upgrade" ) )
		{
			probSeqId = lval;
		}

		if ( type.equals( "Down" ) || type.equals( "Shutdown" ) )
		{
			//no action can happen here
		}
		else
		{
			downLast = false;
		}
	}

	/**
	 * Adds a label and result pair for each failed check and sets rval to 2. The list always ends
	 * with rval as a Long, so with no problems it holds only 0.
	 */
	private static void finalCheck() throws Exception
	{
		if ( installFound == false && firstEvent )
		{
			ll.add( "Install Event" );

			ll.add( "NOT FOUND - PROBLEM FOUND!" );

			rval = 2;
		}

		if ( seqOk == false )
		{
			ll.add( "Event IDs in order" );

			ll.add( "FALSE - PROBLEM FOUND!" );

			rval = 2;
		}

		if ( probSeqId != 0 )
		{
			ll.add( "Up and Down event sequence" );

			ll.add( "FAILED CHECKS ID:" + new Long( probSeqId ).toString() + " - PROBLEM FOUND!" );

			rval = 2;
		}

		ll.add( new Long( rval ) );
	}

	public static newLinkedList readFile() throws Exception
	{
		String hf = SetProperties.getProperty( "RunnerHistoryFile" );

		DataInputStream di = new DataInputStream( new FileInputStream( hf ) );

		String line = null;

		ll = new newLinkedList();

		while ( ( line = di.readLine() ) != null )
		{
			if ( eventFound( line ) ) checks( line );
		}

		di.close();

		finalCheck();

		return ll;
	}

	private static void rptList() throws Exception
	{
		for ( int i = 0; i < ll.size() - 1; i += 2 )
		{
			System.out.println( ll.get( i ) + "  " + ll.get( i + 1 ) );
		}

		System.out.println( "rval = " + ll.get( ll.size() - 1 ) );

		TimeZone simpleTZ = new GregorianCalendar().getTimeZone();

		System.out.println( "Timezone short ID = "
				+ simpleTZ.getDisplayName( simpleTZ.inDaylightTime( new Date() ), java.util.TimeZone.SHORT ) );

		// Offset in effect now: the raw offset plus the DST savings when daylight time applies.
		long l = simpleTZ.getRawOffset();

		if ( simpleTZ.inDaylightTime( new Date() ) )
		{
			l += simpleTZ.getDSTSavings(); // DST savings
		}

		// Converts the offset from ms to hours and minutes. Example: 19800000 ms gives 5 hours and
		// 30 minutes, printed as "5:30"; -12600000 ms gives "-3:30".
		int hours = (int) l / 3600000;

		int minutes = Math.abs( ( (int) l - hours * 3600000 ) / 60000 );

		String min = ":";

		if ( minutes < 10 ) min += "0";

		min += new Integer( minutes ).toString();

		String os = new Integer( hours ).toString() + min;

		System.out.println( "offset = " + os );

		System.out.println( "First Event Time = " + new Date( firstEventTime ) );
		System.out.println( "Last Event Time = " + new Date( lastEventTime ) );
	}

	public static void main( String[] args ) throws Exception
	{
		SetProperties.setProperties();

		HAMConverter.readFile();

		HAMConverter.rptList();
	}
}
