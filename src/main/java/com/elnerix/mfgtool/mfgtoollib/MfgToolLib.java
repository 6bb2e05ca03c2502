package com.elnerix.mfgtool.mfgtoollib;

import com.elnerix.mfgtool.Messages;

import java.io.File;

// Singleton wrapper around the native MfgToolLib library.
public class MfgToolLib
{
	// Constants for minimum/maximum numbers of supported devices
	public static final int MIN_DEVICES = 1;
	public static final int MAX_DEVICES = 4;

	// Callback types for registration
	public static final int CALLBACK_TYPE_DEVICE_CHANGE_NOTIFIER = 0;
	public static final int CALLBACK_TYPE_PROGRESS_UPDATER = 1;

	// Bring in the library used.
	static
	{
		try
		{
			// Tries the plain name first and falls back to the lib-prefixed name. A failure is
			// only printed, so the first native call later throws UnsatisfiedLinkError.
			System.loadLibrary("MfgToolLib");
		}
		catch (UnsatisfiedLinkError e1)
		{
			System.err.println(Messages.General_NativeCodeLibLoadFail + e1);
			try
			{
				System.loadLibrary("libMfgToolLib");
			}
			catch (UnsatisfiedLinkError e2)
			{
				System.err.println(Messages.General_NativeCodeLibLoadFail + e2);
			}
		}
	}

	// Library wide calls.

 	// Get library version string.
	public native static String getLibraryVersion();
 	
	private static MfgToolLib inst = null;

	/**
	 * Synchronized so that concurrent first calls create, and natively initialize, only one
	 * instance.
	 */
	public synchronized static MfgToolLib getInstance()
	{ 
		if (inst == null)
		{ 
			inst = new MfgToolLib();
		} 

		return inst; 
	} 

	public void uninitialize()
	{
		// Under getInstance's lock; clearing the field lets the next getInstance build and
		// initialize a fresh instance, and a stale instance leaves a newer one in place.
		synchronized(MfgToolLib.class)
		{
			_uninitialize();
			if (inst == this)
			{
				inst = null;
			}
		}
	}

	// Initialization / uninitialization.
	private native void initialize(); 
	private native void _uninitialize();

	// Used to register JNI objects which should be cached in the native
	// code.
	public native void registerJNIObjects();

	// Manage instances of MfgTool to support multiple attached devices simultaneously.
	public LibHandle createLibHandle() { return new LibHandle(); }
	/**
	 * Every per-handle wrapper dereferences lHandle, so a null handle throws NullPointerException
	 * here and in the wrappers below.
	 */
	public void destroyLibHandle( LibHandle lHandle ) { _destroyLibHandle(lHandle.getHandle()); }

	// Set up keyword, profile path and name: standard UI buttons for configuration.
	public void setProfileName(LibHandle lHandle, String name) { _setProfileName(lHandle.getHandle(), name); }
	public void setListName(LibHandle lHandle, String name) { _setListName(lHandle.getHandle(), name); }
	public void setUCLFile(LibHandle lHandle, String name) { _setUCLFile(lHandle.getHandle(), name); }
	public void setMaxBoardNumber(LibHandle lHandle, int boardNum) { _setMaxBoardNumber(lHandle.getHandle(), boardNum); }
	/**
	 * Unlike the other setters, this one takes no LibHandle and applies library-wide.
	 */
	public void setUCLKeyword(String key, String value) { _setUCLKeyword(key, value); }

	// Operate actions: standard UI buttons for operation.
	public void initializeOperation(LibHandle lHandle) { _initializeOperation(lHandle.getHandle()); }
	public void uninitializeOperation(LibHandle lHandle) { _uninitializeOperation(lHandle.getHandle()); }
	
	 
   	// Get the ID of the operation at the given index, then start/stop it.
	public long getOperationID(LibHandle lHandle, int operationIndex) { return _getOperationID(lHandle.getHandle(), operationIndex); } 	
   	public void startOperation(LibHandle lHandle, long operationID) { _startOperation(lHandle.getHandle(), operationID); }  
	public void stopOperation(LibHandle lHandle, long operationID) { _stopOperation(lHandle.getHandle(), operationID); }


   	// Operation and phase information acquiring.
	public OperationInformation[] getOperationInformation(LibHandle lHandle)
	{
		return _getOperationInformation(lHandle.getHandle());
	}
 	
  	public PhaseInformation[] getPhaseInformation(LibHandle lHandle)
  	{
  		return _getPhaseInformation(lHandle.getHandle());
 	}

	public int getTotalCommandNumbers(LibHandle lHandle) { return _getTotalCommandNumbers(lHandle.getHandle()); }

	// Register callback for different events.
	public void registerCallback(LibHandle lHandle, int callbackType, Callback callme)
	{
		// callbackType should be one of the CALLBACK_TYPE_ constants. It is passed to native code
		// unchecked.
		_registerCallback(lHandle.getHandle(), callbackType, callme);
	}

	public void unregisterCallback(LibHandle lHandle, int callbackType)
	{
		_unregisterCallback(lHandle.getHandle(), callbackType);
	}

	// Retrieve a count from the native MfgToolLib instance.
	public native int getCount();

	// Private constructor to prevent external instantiation
	private MfgToolLib() { initialize(); }

	// Private native methods to implement the above.
	private native void _destroyLibHandle( long nativeHandle );
	private native void _setProfileName(long nativeHandle, String name);
	private native void _setListName(long nativeHandle, String name);
	private native void _setUCLFile(long nativeHandle, String name);
	private native void _setMaxBoardNumber(long nativeHandle, int boardNum);
	private native void _initializeOperation(long nativeHandle);
	private native void _uninitializeOperation(long nativeHandle);
   	private native void _startOperation(long nativeHandle, long operationID);   	
	private native void _stopOperation(long nativeHandle, long operationID);
	private native OperationInformation[] _getOperationInformation(long nativeHandle);
	private native PhaseInformation[] _getPhaseInformation(long nativeHandle);
	private native int _getTotalCommandNumbers(long nativeHandle);
	private native void _registerCallback(long nativeHandle, int callbackType, Callback callme);
	private native void _unregisterCallback(long nativehandle, int callbackType);
	private native long _getOperationID(long nativeHandle, int lineNumber);
	private native void _setUCLKeyword(String key, String value);
	
	public void setProfilePath(LibHandle lHandle, String newpath)
	{
		// Guarantees a trailing separator. With '/' as separator, "/opt/prof" becomes
		// "/opt/prof/", while "/opt/prof/" is passed unchanged. A null path throws
		// NullPointerException.
		if (!newpath.endsWith(File.separator))
		{
			_setProfilePath(lHandle.getHandle(), newpath + File.separator);
		}
		else
		{
			_setProfilePath(lHandle.getHandle(), newpath);
		}
	}

	private native void _setProfilePath(long nativeHandle, String profilePath);
}
