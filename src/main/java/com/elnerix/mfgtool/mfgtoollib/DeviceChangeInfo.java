package com.elnerix.mfgtool.mfgtoollib;

/**
 * This wraps the DeviceChangeInfo class from mfgToolLib.
 */
public class DeviceChangeInfo
{
	// Private data, set by native code and read by accessors.
	private long operationID;
	private String hub;
	private int hubIndex;
	private int portIndex;
	private int event;
	private String deviceDesc;
	private char driverLetter;

	/**
	 * Java never writes these fields. Native code fills them by name and type, so renaming or
	 * retyping one breaks that lookup.
	 */
	public long getOperationID()
	{
		return operationID;
	}

	public String getHub()
	{
		return hub;
	}

	public int getHubIndex()
	{
		return hubIndex;
	}

	public int getPortIndex()
	{
		return portIndex;
	}

	public int getEvent()
	{
		return event;
	}

	public String getDeviceDesc()
	{
		return deviceDesc;
	}

	public char getDriverLetter()
	{
		return driverLetter;
	}
}
