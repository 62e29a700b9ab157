/*
 * Hands out persistent per-name counters from one shared instance, each stored as a serialized
 * file named RunnerSeqNumFile plus the name. getSequenceNumber reloads a counter, returns its
 * value and writes back the advanced one. A missing or unreadable counter restarts at 0, except
 * the unnamed one, which resumes after the last event ID in the history file.
 */
package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SNManager
{

	private static SNManager instance = null;
	private static SequenceNumber sn = null;
	private String sequenceName = "";
	private boolean fromGiven = false;
	protected static LogErr lerr = LogErr.getInstance();

	/**
	 * If the constructor throws, the error is logged and null returned; the next call tries again.
	 */
	public static synchronized SNManager getInstance()
	{
		try
		{
			if (null == instance)
			{
				instance = new SNManager();
			}
		} catch (Exception e)
		{

			lerr.ler("Error in SNManger.getInstance()", e);
		}

		return instance;
	}

	public static synchronized SNManager getInstance(SequenceNumber sq)
	{
		if (null == instance)
		{
			instance = new SNManager(sq);
		}

		return instance;
	}

	// starts from a given sequence number
	private SNManager(SequenceNumber sq)
	{
		sn = sq;
		fromGiven = true;
	}

	/**
	 * Scans only when sequenceName is empty, else returns 0. It takes the last line holding the
	 * Subject ID marker and reads the digits between "</EpochTime><ID>", 16 characters long, and
	 * "</ID><EventType>": an ID of 41 yields 42. No file, no match or a parse error gives 0.
	 */
	private long getLastUsedNumber()
	{
		if (sequenceName.length() == 0)
			try
			{
				String historyFilename = SetProperties
						.getProperty("RunnerHistoryFile");
				File historyFile = new File(historyFilename);
				if (!historyFile.exists())
					return 0;
				DataInputStream in = new DataInputStream(new FileInputStream(
						historyFilename));
				String s = "";
				String lastFound = "";
				while ((s = in.readLine()) != null)
				{
					if (s.indexOf("</Application><Subject><ID>") > -1)
					{
						lastFound = s;
					}
				}
				in.close();
				if (lastFound.length() > 0)
				{
					long id = Integer.parseInt(lastFound
							.substring(
									lastFound
											.indexOf("</EpochTime><ID>") + 16,
									lastFound.indexOf("</ID><EventType>")));
					return id + 1;
				}
				else
				{
					return 0;
				}
			} catch (Exception e)
			{
				lerr
						.ler(
								"Error getting last sequence number from History file ",
								e);
				return 0;
			}
		return 0;
	}

	/**
	 * A file that fails to deserialize is logged and deleted, and the counter is rebuilt from
	 * getLastUsedNumber.
	 */
	private synchronized void readSequenceNumber(File f) throws Exception
	{
		if (f.exists())
		{
			try
			{
				ObjectInputStream iis = new ObjectInputStream(
						new FileInputStream(f));
				sn = (SequenceNumber) iis.readObject();
				iis.close();
			} catch (Exception e)
			{
				lerr.ler("Error reading SN file ", e);
				f.delete();
				sn = new SequenceNumber(getLastUsedNumber());
			}
		}
		else
		{
			sn = new SequenceNumber(getLastUsedNumber());
		}
	}

	private SNManager() throws Exception
	{
		File f = new File(SetProperties.getProperty("RunnerSeqNumFile"));

		if (!f.exists())
		{
			sn = new SequenceNumber(getLastUsedNumber());
		}
		else
		{
			readSequenceNumber(f);
		}
	}

	/**
	 * Reloads the counter from its file, or rebuilds it, then returns the current value and saves
	 * the advanced one; the first call after getInstance(SequenceNumber) uses the given counter.
	 * Returns 0 if any step throws. Synchronization covers only this JVM.
	 */
	public synchronized long getSequenceNumber(String sqname)
	{

		sequenceName = sqname;
		long num = 0;
		try
		{

			File f = new File(SetProperties.getProperty("RunnerSeqNumFile")
					+ sequenceName);
			// The given counter skips the file read and then overwrites the stored file for this
			// name.
			if (fromGiven)
			{
				fromGiven = false;
			}
			else if (!f.exists())
			{
				sn = new SequenceNumber(getLastUsedNumber());
			}
			else
			{
				readSequenceNumber(f);
			}
			num = sn.increment();
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(f));
			oos.writeObject(sn);
			oos.close();
		} catch (Exception e)
		{
			lerr.ler("Error in getSequenceNumber:", e);
		}
		return num;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
			return;
		SetProperties.setProperties();
		long sq = Long.parseLong(args[0]);
		System.out.println("Sequence number has been reset to " + args[0]);
		// For argument 100 the counter starts at 99; this call returns 99 and saves 100, so the
		// next unnamed request gets 100. It relies on this being the first getInstance call in the
		// JVM.
		SNManager.getInstance(new SequenceNumber(sq - 1)).getSequenceNumber("");
	}
}
