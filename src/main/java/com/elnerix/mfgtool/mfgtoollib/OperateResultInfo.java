/*
 * Holds one progress report for a running operation: the command's text, index and status,
 * optional progress counts within that command, and the index of the current phase. Native code
 * fills every field, and Java callers only read them through the getters.
 */
package com.elnerix.mfgtool.mfgtoollib;

/**
 * This wraps the OperateResultInfo class from mfgToolLib.
 */
public class OperateResultInfo
{
	// Private data, set by native code and read by accessors.
	private long operationID;
	private String cmdInfo;
	private int cmdIndex;
	private int cmdStatus;
	/**
	 * When true, doneWithinCommand and totalWithinCommand carry the command's own progress counts.
	 */
	private boolean progressWithinCommand;
	private int doneWithinCommand;
	private int totalWithinCommand;
	private int currentPhaseIndex;

	public long getOperationID()
	{
		return operationID;
	}

	public String getCmdInfo()
	{
		return cmdInfo;
	}

	public int getCmdIndex()
	{
		return cmdIndex;
	}

	public int getCmdStatus()
	{
		return cmdStatus;
	}

	public boolean getProgressWithinCommand()
	{
		return progressWithinCommand;
	}

	public int getDoneWithinCommand()
	{
		return doneWithinCommand;
	}

	public int getTotalWithinCommand()
	{
		return totalWithinCommand;
	}

	public int getCurrentPhaseIndex()
	{
		return currentPhaseIndex;
	}
}
