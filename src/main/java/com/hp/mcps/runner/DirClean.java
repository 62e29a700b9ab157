/*
 * Keeps the files of one log directory below a size limit, on a timer. run sleeps for
 * RunnerLogCleanInterval hours, then dc walks the directory named by RunnerLogDir, fileCheck
 * compares each file's length with RunnerFileMaxSize, and fileTrim rewrites an oversized file
 * without its oldest lines. A failure in a pass is logged and the loop waits for the next
 * interval.
 */
package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class DirClean implements Runnable
{
	LogErr lerr = LogErr.getInstance();

	Trace tr = Trace.getInstance();

	/**
	 * Drops lines from the start until the running total of line lengths, which leaves out line
	 * separators, exceeds extra; that line and all lines after it are kept. Example: with extra 10
	 * and lines of 4 characters, totals 4 and 8 drop two lines and 12 keeps the third. The result
	 * is written to a _tmp file, which replaces the original only if the rename succeeds.
	 */
	private void fileTrim( String filename, long extra ) throws Exception
	{
		String newfile = filename + "_tmp";

		File testfile = null;

		DataInputStream di = null;

		DataOutputStream wr = null;

		String inputLine = null;
		
		long charCount = 0;

		di = new DataInputStream( new FileInputStream( filename ) );
		wr = new DataOutputStream( new FileOutputStream( newfile ) );
		
		String endln = System.getProperty( "line.separator" );

		while ( ( inputLine = di.readLine() ) != null )
		{
			charCount += inputLine.length();

			if ( charCount > extra )
			{
				wr.writeBytes( inputLine + endln );
			}
		}

		di.close();

		wr.close();

		testfile = new File( newfile );

		if ( !testfile.renameTo( new File( filename ) ) )
		{
			tr.tr( "Rename failed, deleting temporary file" );

			testfile.delete();
		}
		else
		{
			tr.tr( "Removed " + extra + " from: " + filename );
		}
	}

	private void fileCheck( String filename ) throws Exception
	{
		long fsize = new File( filename ).length();
		tr.tr( "File: " + filename + "   size = " + fsize );

		if ( fsize > Integer.parseInt( SetProperties.getProperty( "RunnerFileMaxSize" ) ) )
		{
			fileTrim( filename, fsize - Integer.parseInt( SetProperties.getProperty( "RunnerFileMaxSize" ) ) );
		}
	}

	private void dc( String dirname ) throws Exception
	{
		String[] flist = new File( dirname ).list();

		String filename = null;

		tr.tr( "Max File Size set to: " + SetProperties.getProperty( "RunnerFileMaxSize" ) + "   Files found in " + dirname );

		for ( int i = 0; i < flist.length; i++ )
		{
			filename = dirname + System.getProperty( "file.separator" ) + flist[i];

			fileCheck( filename );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		long lastTime = new Date().getTime();

		long curTime;

		// Converts hours to milliseconds; for example, 2 gives 7200000.
		int flush = Integer.parseInt( SetProperties.getProperty( "RunnerLogCleanInterval" ) ) * 1000 * 60 * 60;

		String dirname = SetProperties.getProperty( "RunnerLogDir" );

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
					dc( dirname );
				}
				catch ( Exception ex )
				{
					lerr.ler( "error returned from dc:", ex );
				}

				// Reset after the clean, so each pause is close to a full interval measured from
				// its end.
				lastTime = new Date().getTime();
			}
		}
		else
		{
			lerr.ler( "RunnerLogCleanInterval must be greater than 0" );
		}
	}
}
