/*
 * Uploads one file with the system ftp client by feeding it a script on standard input. When
 * RunnerFTPFile exists, the constructor reads directory, password, server and username from it,
 * one per line in that order. It then queues the open, login, binary, passive and cd commands.
 * send adds put and quit and hands the list to Exec, which writes each line and removes it as it
 * goes.
 */
package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class FTP
{

	Trace tr = Trace.getInstance();

	static LogErr lerr = LogErr.getInstance();

	private String directory = "", password = "", server = "", username = "";

	private boolean good = false;

	private newLinkedList ll = null;

	public FTP()
	{
		good = true;

		directory = "to_rcm";
		password = "ftp";
		server = "upload.vendor.example";
		username = "ftp";

		String fname = SetProperties.getProperty( "RunnerFTPFile" );

		if ( new File( fname ).exists() )
		{
			try
			{
				BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( fname ) ) );

				directory = br.readLine();
				password = br.readLine();
				server = br.readLine();
				username = br.readLine();
				br.close();

				tr.tr( "values read from ftp file" );
			}
			catch ( Exception ex )
			{
				good = false;

				lerr.ler( "Error returned from reading RunnerFTPFile:", ex );
			}
		}

		ll = new newLinkedList();

		ll.add( "open " + server );
		ll.add( "user " + username + " " + password );
		ll.add( "binary" );
		ll.add( "passive" );
		ll.add( "cd " + directory );
	}

	public boolean send( String filename )
	{
		if ( !good ) return false;

		// The remote name starts at rnr-; for example, /var/out/rnr-42.xml is stored as
		// rnr-42.xml.
		String remoteName = filename.substring( filename.indexOf( "rnr-" ), filename.length() );

		ll.add( "put " + filename + " " + remoteName );

		ll.add( "quit" );

		Exec exn = new Exec( ll );

		newLinkedList ll1 = null;

		try
		{
			ll1 = exn.exec( "/usr/bin/ftp -i -n", "RunnerGenericCommandTimeout" );
		}
		catch ( Exception ex )
		{
			lerr.ler( "Error returned from FTP exec:", ex );

			return false;
		}

		if ( ll1 == null )
			return false;
		else
		{
			//Success is not verified from the command output

			for ( int i = 0; i < ll1.size(); i++ )
			{
				tr.tr( "ftp stdout: " + ll1.get( i ) );
			}

			// True only means the ftp command ended within RunnerGenericCommandTimeout with status
			// 0 or 1.
			return true;
		}
	}
}
