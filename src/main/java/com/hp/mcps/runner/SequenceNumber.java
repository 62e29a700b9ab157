/*
 * Serializable long counter saved by SNManager; increment returns the current value, then adds
 * one.
 */
package com.hp.mcps.runner;

import java.io.Serializable;

public class SequenceNumber implements Serializable
{

	private long sn = 0;

	public SequenceNumber(long lsn)
	{
		sn = lsn;
	}

	public long increment()
	{
		return sn++;
	}
}
