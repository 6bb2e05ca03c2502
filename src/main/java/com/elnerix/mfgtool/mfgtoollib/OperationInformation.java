package com.elnerix.mfgtool.mfgtoollib;

/**
 * This wraps the OperationInformation class from mfgToolLib.
 */
public class OperationInformation
{
	// Private data, set by native code and read by accessors.
	private long operationID;
	private boolean connected;
	private String hubName;
	private int hubIndex;
	private int portIndex;
 	private String deviceDesc;
 	private int connectedDeviceState;


	/**
	 * Populated only by native code, which looks fields up by name and type. Keep their
	 * declarations in step with it.
	 */
	public long getOperationID()
	{
		return operationID;
	}
	public boolean isConnected()
	{
		return connected;
	}
	public String getHubName()
	{
		return hubName;
	}
	public int getHubIndex()
	{
		return hubIndex;
	}
	public int getPortIndex()
	{
		return portIndex;
	}
	public String getDeviceDesc()
	{
		return deviceDesc;
	}
 	public int getConnectedDeviceState()
	{
		return connectedDeviceState;
	}
}
