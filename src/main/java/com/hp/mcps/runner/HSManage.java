/*
 * Every RunnerHSInterval seconds, runs the Hard and Soft list commands and stores each result.
 * updateHS builds the property names from its type, so Hard uses RunnerHardwareListCommand and
 * RunnerHardwareListFile. It runs the command through Exec with the RunnerHSTimeout limit and
 * writes the returned list to the file by Java serialization.
 */
package com.hp.mcps.runner;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class HSManage implements Runnable
{
	LogErr lerr = LogErr.getInstance();

	private void saveObject( Object obj, String typ ) throws Exception
	{
		String filename = SetProperties.getProperty( "Runner" + typ + "wareListFile" );

		ObjectOutputStream fos = new ObjectOutputStream( new FileOutputStream( filename ) );

		fos.writeObject( obj );

		fos.close();
	}

	public synchronized newLinkedList updateHS( String type ) throws Exception
	{
		newLinkedList ll = null;

		Exec ecm = new Exec();

		// A failed or timed-out command returns null, which is not saved, so the previous list
		// file stays.
		ll = ecm.exec( "Runner" + type + "wareListCommand", "RunnerHSTimeout" );

		if ( ll != null ) saveObject( ll, type );

		return ll;
	}

	public void run()
	{
		long lastTime = new Date().getTime();

		long curTime;

		// Converts seconds to milliseconds; a value of zero or less logs an error and ends the
		// whole process with status 1.
		int flush = Integer.parseInt( SetProperties.getProperty( "RunnerHSInterval" ) ) * 1000;

		if ( flush > 0 )
		{

			for ( ;; )
			{
				curTime = new Date().getTime() - lastTime;

				if ( curTime > flush ) curTime = flush - 100;

				try
				{
					Thread.sleep( flush - curTime );
				}
				catch ( Exception ex )
				{
					lerr.ler( "sleep error:", ex );
				}

				try
				{
					updateHS( "Hard" );
				}
				catch ( Exception ex )
				{
					lerr.ler( "error returned from updateHS:", ex );
				}

				try
				{
					updateHS( "Soft" );
				}
				catch ( Exception ex )
				{
					lerr.ler( "error returned from updateHS:", ex );
				}

				// Reset after both updates, so each pause is close to a full interval measured
				// from their end.
				lastTime = new Date().getTime();
			}
		}
		else
		{
			lerr.ler( "RunnerHSInterval must be greater than 0" );

			System.exit( 1 );
		}
	}
}
