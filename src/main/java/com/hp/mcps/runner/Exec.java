package com.hp.mcps.runner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/*
 * Generic exec
 * 
 * Sends input given, runs an OS command with optional parameters,
 * and gets output from command
 * 
 * for no output commands returns true or false if successful
 * 
 * for parameter list commands returns output of command
 * 
 */

public class Exec
{
	Trace tra = Trace.getInstance();

	LogErr lerr = LogErr.getInstance();

	/**
	 * Output lines of the latest exec call. exec is synchronized so that concurrent calls don't
	 * share this list.
	 */
	newLinkedList ll;

	private newLinkedList commandInput = null;

	private boolean inputOpen = false;

	public Exec()
	{
		commandInput = new newLinkedList();
	}

	public Exec(newLinkedList suppliedCommandInput)
	{
		commandInput = suppliedCommandInput;
	}

	private void tr( String sp ) throws Exception
	{
		tra.trace( "RunnerTraceLevelFull", sp );
	}

	/**
	 * Writes at most one queued input line per call and removes it from the list. After the last
	 * queued line, stdin is flushed and closed so the command sees end of input. A list that
	 * starts empty leaves stdin open.
	 */
	private void sendIn( BufferedWriter bw ) throws Exception
	{

		String comIn;

		try
		{
			if ( commandInput.size() > 0 )
			{
				inputOpen = true;

				comIn = (String) commandInput.get( 0 );

				// Input may carry credentials, so only its length is traced
				tr( "Writing to command input, " + comIn.length() + " characters" );

				bw.write( comIn, 0, comIn.length() );

				bw.newLine();

				commandInput.remove( 0 );
			}

			if ( commandInput.size() == 0 && inputOpen )
			{
				bw.flush();

				bw.close();

				inputOpen = false;
			}
		}
		catch ( Exception ex )
		{
			lerr.ler( "Error Writing Command Input:", ex );
		}
	}

	private void readOut( InputStream is, BufferedReader br ) throws Exception
	{
		String outs = "";

		try
		{
			// Starts reading only when bytes are ready; once started, reads what is ready while
			// input is still queued, and otherwise until the command closes its output.
			if ( is.available() > 0 )
			{
				while ( ( !inputOpen || br.ready() ) && ( outs = br.readLine() ) != null )
					ll.add( outs );
			}
		}
		catch ( Exception ex )
		{
			lerr.ler( "Error reading Command Output:", ex );
		}
	}

	/**
	 * Runs the command stored in property commandName, or commandName itself if there is no such
	 * property. Polls once a second, up to the count in property TOProp, so the timeout is in
	 * seconds. Returns the stdout lines, or null on start failure, timeout or an exit status other
	 * than 0 or 1.
	 */
	public synchronized newLinkedList exec( String commandName, String TOProp ) throws Exception
	{

		boolean good = true;

		Process command = null;

		int rval = 0;

		int ct = 0;

		String outs;

		ll = new newLinkedList();

		String commandNameTemp = SetProperties.getProperty( commandName );

		if ( commandNameTemp == null ) commandNameTemp = commandName;

		tr( "trying command = " + commandNameTemp );

		try
		{
			command = Runtime.getRuntime().exec( commandNameTemp );
		}
		catch ( Exception ex )
		{
			good = false;

			lerr.ler( commandName, ex );
		}

		if ( good )
		{
			InputStream is = command.getInputStream();

			BufferedReader stdout = new BufferedReader( new InputStreamReader( is ) );

			BufferedReader stderr = new BufferedReader( new InputStreamReader( command.getErrorStream() ) );

			BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( command.getOutputStream() ) );

			boolean getout = false;

			//////////////////////////////////////////////////////////////			
			sendIn( bw );

			readOut( is, stdout );

			//////////////////////////////////////////////////////////////			

			while ( !getout && ct < Integer.parseInt( SetProperties.getProperty( TOProp ) ) )
			{
				ct++;

				try
				{
					//Causes an exception if thread still executing
					rval = command.exitValue();

					getout = true;
				}
				catch ( IllegalThreadStateException ex )
				{
					getout = false;

					//Pass pending input and collect any output of the command.
					//////////////////////////////////////////////////////////////			
					sendIn( bw );

					readOut( is, stdout );

					while ( stderr.ready() && ( outs = stderr.readLine() ) != null )
						tr( commandName + " error stream returned = " + outs );

					//////////////////////////////////////////////////////////////			

					try
					{
						Thread.sleep( 1000 );
					}
					catch ( Exception ex1 )
					{
						lerr.ler( "Sleep error:", ex1 );
					}
				}
			}

			readOut( is, stdout );

			if ( !getout )
			{
				good = false;

				command.destroy();

				lerr.ler( commandName + " Command Timeout" );
			}

			//don't check rval if no thread exited, or constant to check for on normal/abnormal shutdown
			if ( rval == 1 )
			{
				tr( commandNameTemp + " had a return status of 1" );
			}
			else if ( rval != 0 )
			{
				good = false;

				lerr.ler( commandName + " rval = " + rval );
			}

			try
			{
				// stderr is read during and after the wait and is traced, not returned.
				while ( ( outs = stderr.readLine() ) != null )
				{
					tr( commandName + " error stream returned = " + outs );
				}

				stdout.close();

				stderr.close();

				bw.close();
			}
			catch ( Exception ex )
			{
				lerr.ler( "readLine error returned:", ex );
			}

			if ( good )
				return ll;
			else
				return null;

		}
		else
			return null;
	}

	/**
	 * True only when the command succeeds and prints nothing but blank lines.
	 */
	public boolean noOutputExec( String command ) throws Exception
	{
		newLinkedList ll1 = exec( command, "RunnerGenericCommandTimeout" );

		if ( ll1 == null ) return false;

		if ( ll1.size() == 0 ) return true;

		boolean good = true;

		for ( int i = 0; i < ll1.size(); i++ )
		{
			if ( ( (String) ll1.get( i ) ).trim().length() > 0 )
			{
				lerr.ler( command + " returned unexpected output: " + ll1.get( i ) );

				good = false;
			}
		}

		if ( good )
			return true;
		else
			return false;
	}
}
