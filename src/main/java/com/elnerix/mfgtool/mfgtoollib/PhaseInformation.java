package com.elnerix.mfgtool.mfgtoollib;

/**
 * This wraps the PhaseInformation class from mfgToolLib.
 */
public class PhaseInformation
{
	// Private data, set by native code and read by accessors.
	private String name;
	private int index;
	private int vid;
	private int pid;
	private int phaseCommandNumbers;
 	
	/**
	 * Fields are set natively by name and type, so renaming one breaks that.
	 */
	public String getName()
	{
		return name;
	}

	public int getIndex()
	{
		return index;
	}

	public int getVid()
	{
		return vid;
	}

	public int getPid()
	{
		return pid;
	}

	public int getPhaseCommandNumbers()
	{
		return phaseCommandNumbers;
	}
}
