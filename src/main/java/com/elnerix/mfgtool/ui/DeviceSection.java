/*
 * Builds one device panel as an SWT group inside a given parent: a drives label and a drive-letter
 * label share the first row, then a connection label, a progress bar and a read-only text box each
 * take a full row. The widgets are public so callers such as Multipanel fill them directly, while
 * the methods here retitle, enable, dispose or set progress on the whole set.
 */
package com.elnerix.mfgtool.ui;

import com.elnerix.mfgtool.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

//Note that this class does not listen to any update events.  It is up to the
//clients to do this 
public class DeviceSection {
	// attached to the parent composite of the panel.
	private Group grpUnassignDevice;
	public Label lblDeviceConnected;
	public ProgressBar progressBar;
	public Text text;
	public Label lblDriveLetter;
	public Label lblDrives;

	/**
	 * The group's grid has two equal-width columns, and widgets fill it in creation order, so the
	 * first two labels share a row and the later three span both columns.
	 */
	public DeviceSection(Composite parent) {
		grpUnassignDevice = new Group(parent, SWT.NONE);
		grpUnassignDevice.setText(Messages.DeviceSection_UnassignedDevice);
		grpUnassignDevice.setLayout(new GridLayout(2, true));

		lblDrives = new Label(grpUnassignDevice, SWT.NONE);
		lblDrives.setText(Messages.DeviceSection_Drives);
		lblDrives.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 0, 0));

		lblDriveLetter = new Label(grpUnassignDevice, SWT.NONE);
		lblDriveLetter.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		// A dash shows until a caller sets a drive letter.
		lblDriveLetter.setText("-"); //$NON-NLS-1$

		lblDeviceConnected = new Label(grpUnassignDevice, SWT.FILL);
		lblDeviceConnected.setText(Messages.DeviceSection_NoDeviceConnected);
		// The constructor gives a one-column span; horizontalSpan 2 on the next line widens the
		// label across the row.
		GridData gd_NoDevice = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 0);
		gd_NoDevice.horizontalSpan = 2;
		lblDeviceConnected.setLayoutData(gd_NoDevice);

		progressBar = new ProgressBar(grpUnassignDevice, SWT.NONE);
		GridData gd_progessBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 0);
		gd_progessBar.horizontalSpan = 2;
		progressBar.setLayoutData(gd_progessBar);

		// Enabled but not editable, so the box shows status text that the user can select but not
		// change.
		text = new Text(grpUnassignDevice, SWT.BORDER);
		text.setEnabled(true);
		text.setEditable(false);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.horizontalSpan = 2;
		text.setLayoutData(gd_text);
	}

	public void setlblDeviceConnected(String txt) {
		lblDeviceConnected.setText(txt);
	}
	
	/**
	 * Disposes each widget; the section cannot be reused afterward, and Multipanel.updateSelection
	 * builds new sections in place of disposed ones.
	 */
	public void dispose () {
    	text.dispose();
    	grpUnassignDevice.dispose();
    	progressBar.dispose();
    	lblDeviceConnected.dispose();
		lblDriveLetter.dispose();
		lblDrives.dispose();
	}
	
	public void setEnabled(boolean enabled) {
		grpUnassignDevice.setEnabled(enabled);
		lblDeviceConnected.setEnabled(enabled);
		lblDrives.setEnabled(enabled);
		lblDriveLetter.setEnabled(enabled);
		progressBar.setEnabled(enabled);
		text.setEnabled(enabled);
	}
	
	/**
	 * Redraws the group so the new title shows at once.
	 */
	public void setSectionTitle(String title) {
		grpUnassignDevice.setText(title);
		grpUnassignDevice.redraw();
	}
	
	/**
	 * The value is passed to ProgressBar.setSelection, so it is read against the bar's range,
	 * which by SWT default is 0 to 100; 50 shows half full.
	 */
	public void setProgressBar(int value) {
		progressBar.setSelection(value);
	}
}
