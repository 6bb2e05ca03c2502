package com.elnerix.mfgtool.mfgtoollib;

// Wraps a native handle to a Manufacturing Library instance.
public class LibHandle
{
	private long nativeHandle;

	protected LibHandle()
	{
		// Each LibHandle owns its own native instance, and this value is passed back on every
		// per-device MfgToolLib call.
		nativeHandle = createInstanceHandle();
	}

	public long getHandle()
	{
		return nativeHandle;
	}

	// Native function to create an actual MfgToolLibrary instance handle.
	native private long createInstanceHandle();
}
