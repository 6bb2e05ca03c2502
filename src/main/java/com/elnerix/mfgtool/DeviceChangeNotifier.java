/*
 * Receives device plug and unplug notifications as a Callback, maps each reported port to a fixed
 * slot of the Multipanel, and repaints that slot's DeviceSection. execute picks the slot while
 * holding the object's lock, reusing the slot already bound to the port or claiming the first free
 * one and recording the operation ID beside it. It then queues the widget changes on the SWT
 * display thread with asyncExec, so the repaint happens after execute has returned.
 */
package com.elnerix.mfgtool;

import com.elnerix.mfgtool.mfgtoollib.Callback;
import com.elnerix.mfgtool.mfgtoollib.DeviceChangeInfo;
import com.elnerix.mfgtool.ui.DeviceSection;
import com.elnerix.mfgtool.ui.Multipanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/** Class responsible for handling the events of devices plug in/plug out
 * @see com.elnerix.mfgtool.mfgtoollib.Callback#execute(java.lang.Object) */
public class DeviceChangeNotifier implements Callback
/*---------------------------------------------------*/
{
	/**
	 * Port index bound to each slot, where -1 or 0 marks a free slot; index i lines up with
	 * DeviceSection i and with opIDs[i]. The array is the caller's own object, so slots claimed
	 * here are seen by the caller too.
	 */
	private int[] portNumbers;
	protected Multipanel multiView;
	/**
	 * Operation ID stored when a slot is claimed, kept at the same index as its port.
	 */
	private long[] opIDs;

	public DeviceChangeNotifier() {}

	public DeviceChangeNotifier(int[] portNumbers, long[] opIDs, Multipanel panel) {
		this.portNumbers = portNumbers;
		multiView = panel;
		this.opIDs = opIDs;

	}

	/* (non-Javadoc)
	 * @see com.elnerix.mfgtool.mfgtoollib.Callback#execute(java.lang.Object) */
	public synchronized void execute(final Object info) {
		final DeviceChangeInfo devInfo = (DeviceChangeInfo) info;
		/* find this port number in the list, or take the first free slot for it.
		 * Then update the UI of that slot. */
		int i = 0;
		// Example: with portNumbers {3, -1, -1}, port 3 stops the scan at index 0, while port 5
		// writes 5 into index 1 and gets slot 1. If every slot holds some other port, the loop
		// ends with i equal to portNumbers.length.
		for (i = 0; i < portNumbers.length; i++) {
			if (devInfo.getPortIndex() == portNumbers[i]) {
				break;
			} else if (portNumbers[i] == -1 || portNumbers[i] == 0) {
				portNumbers[i] = devInfo.getPortIndex();
				opIDs[i] = devInfo.getOperationID();
				break;
			}
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final int slot = i;

		// SWT widgets may only be changed on the display thread, so the update is queued there
		// rather than run on the notifying thread.
		Display.getDefault().asyncExec(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run() */
			public void run() {
				final DeviceSection deviceSection = multiView.getDeviceSection(slot);
				// Cases 0 and 1 show a device label and the drive letter followed by a colon, and
				// retitle the section with the port; case 0 also clears the text and sets the
				// progress bar to 0. Every other case puts a dash in place of the drive letter and
				// leaves the title unchanged.
				switch (devInfo.getEvent()) {
				case 0:
					deviceSection.setlblDeviceConnected(devInfo.getDeviceDesc());
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault()
							.getSystemColor(SWT.COLOR_DARK_GREEN));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText(devInfo.getDriverLetter() + ":");
					deviceSection.lblDriveLetter.redraw();
					deviceSection.setSectionTitle(Messages.DeviceChangeNotifier_Port + devInfo.getPortIndex());
					deviceSection.text.setText("");
					deviceSection.text.redraw();
					deviceSection.progressBar.setSelection(0);
					break;
				case 1:
					deviceSection.setlblDeviceConnected(Messages.DeviceChangeNotifier_USBMassStorageDevice);
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText(devInfo.getDriverLetter() + ":");
					deviceSection.lblDriveLetter.redraw();
					deviceSection.setSectionTitle(Messages.DeviceChangeNotifier_Port + devInfo.getPortIndex());
					break;
				case 2:
					deviceSection.setlblDeviceConnected(Messages.DeviceChangeNotifier_DeviceDisconnected);
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText("-");
					deviceSection.lblDriveLetter.redraw();
					break;
				case 3:
					deviceSection.setlblDeviceConnected("Device Disconnected");
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText("-");
					deviceSection.lblDriveLetter.redraw();
					break;
				case 4:
					deviceSection.setlblDeviceConnected(Messages.DeviceChangeNotifier_HUBConnected);
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText("-");
					deviceSection.lblDriveLetter.redraw();
					break;
				case 5:
					deviceSection.setlblDeviceConnected(Messages.DeviceChangeNotifier_HUBDisconnected);
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText("-");
					deviceSection.lblDriveLetter.redraw();
					break;
				default:
					// unknown event, show an unknown status
					deviceSection.setlblDeviceConnected(Messages.DeviceChangeNotifier_StatusUnknown);
					deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
					deviceSection.lblDeviceConnected.redraw();
					deviceSection.lblDriveLetter.setText("-");
					deviceSection.lblDriveLetter.redraw();
					break;
				}// end switch event
			}
		});

	}

}
