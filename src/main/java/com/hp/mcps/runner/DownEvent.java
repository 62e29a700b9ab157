package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DownEvent extends AbstractEvent
{

	public DownEvent(long curTime) throws Exception
	{
		super(curTime);

		eventType = "Down";
	}

	String submitDataComment()
	{
		return "DOWN";
	}

	/**
	 * Adds a sequence ID from the "System" counter, plus the user reason from the first line of
	 * the reason file. The file is deleted after reading, so the reason applies to one Down event
	 * only.
	 */
	String eventDetails()
	{
		String rval = "";

		//Example: <UserReason><Reason>MAINT</Reason><Comment>activity</Comment><UserName>username</UserName></UserReason>

		File reff = new File( SetProperties.getProperty( "RunnerUserReasonFile" ) );

		if ( reff.exists() )
		{
			BufferedReader urf = null;

			try
			{
				urf = new BufferedReader( new InputStreamReader( new FileInputStream(
						SetProperties.getProperty( "RunnerUserReasonFile" ) ) ) );
			}
			catch ( Exception ex )
			{
				LogErr.getInstance().ler( "Error returned from opening RunnerUserReasonFile:", ex );
			}

			try
			{
				rval = urf.readLine();
				urf.close();
			}
			catch ( Exception ex )
			{
				LogErr.getInstance().ler( "Error returned from reading RunnerUserReasonFile:", ex );
			}

			// An empty reason file yields no line
			if ( rval == null ) rval = "";

			reff.delete();
		}

		if ( rval.length() > 0 )
		{
			// Keeps the text from <UserReason> up to but not including </EventDetails>; a line
			// without one of the tags is kept from its start or to its end.
			int end = rval.indexOf( "</EventDetails>" );
			rval = rval.substring( Math.max( rval.indexOf( "<UserReason>" ), 0 ), end > -1 ? end : rval.length() );
		}

		return "<EventDetails><ID>" + SNManager.getInstance().getSequenceNumber( "System" ) + "</ID>" + rval
				+ "</EventDetails>";
	}
}
