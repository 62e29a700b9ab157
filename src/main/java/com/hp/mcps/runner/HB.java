/*
 * Logs a Heartbeat every RunnerHeartBeatInterval hours, sleeping for the interval less the time
 * the last logEvent took, but at least 100 ms. Heartbeats therefore start about one interval
 * apart, and the first sleep is a full interval.
 */
package com.hp.mcps.runner;

import java.util.Date;

public class HB implements Runnable
{
	LogErr lerr = LogErr.getInstance();

	public void run()
	{
		int flush = Integer.parseInt( SetProperties.getProperty( "RunnerHeartBeatInterval" ) ) * 1000 * 60 * 60;

		long lastTime = 0;

		if ( flush > 0 )
		{
			for ( ;; )
			{
				try
				{
					Thread.sleep( flush - lastTime );
				}
				catch ( Exception ex )
				{
					lerr.ler( "sleep error:", ex );
				}

				try
				{
					lastTime = new Date().getTime();

					new Heartbeat( lastTime ).logEvent();

					lastTime = new Date().getTime() - lastTime;

					if ( lastTime > flush ) lastTime = flush - 100;
				}
				catch ( Exception ex )
				{
					lerr.ler( "error returned from Heartbeat:", ex );
				}
			}
		}
		else
		{
			lerr.ler( "RunnerHeartBeatInterval must be greater than 0" );
		}
	}
}
