package com.elnerix.mfgtool.mfgtoollib;

// Response to a callback.
public interface Callback
{
	/**
	 * Invoked with an event object when the event it was registered for through
	 * MfgToolLib.registerCallback occurs.
	 */
	public void execute(Object o);
}
