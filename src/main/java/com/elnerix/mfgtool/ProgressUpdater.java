package com.elnerix.mfgtool;

import com.elnerix.mfgtool.mfgtoollib.Callback;
import com.elnerix.mfgtool.mfgtoollib.OperateResultInfo;
import com.elnerix.mfgtool.ui.Configuration;
import com.elnerix.mfgtool.ui.DeviceSection;
import com.elnerix.mfgtool.ui.Multipanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/** Class responsible for handle and handled transitions in the progress of the
 * operations being executed
 * @see com.elnerix.mfgtool.mfgtoollib.Callback#execute(java.lang.Object) */
public class ProgressUpdater implements Callback
{
	private long[] opID;
	protected Multipanel multiView;
	protected int totalCommands;
	protected Configuration configView;
	protected int successful_op = 0;
	protected int fail_op = 0;

	public ProgressUpdater() {}

	public ProgressUpdater(long[] opID, int totalCommandSize, Multipanel multiView, Configuration config) {
		this.opID = opID;

		this.multiView = multiView;
		totalCommands = totalCommandSize;
		configView = config;

	}

	/* (non-Javadoc)
	 * @see com.elnerix.mfgtool.mfgtoollib.Callback#execute(java.lang.Object) */
	public synchronized void execute(final Object info) {

		// Synchronized so lookups in opID do not interleave. info must be an OperateResultInfo, or
		// the cast throws ClassCastException.
		final OperateResultInfo opInfo = (OperateResultInfo) info;
		/* figure out what control should be worked with when UI updates take
		 * place. */
		int i = 0;
		// The matching index, not the operation ID itself, selects the DeviceSection. opID must
		// therefore be ordered like the multipanel's sections.
		for (i = 0; i < opID.length; i++) {
			if (opID[i] == opInfo.getOperationID()) {
				break;
			}

		}

		final int slot = i;

		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				DeviceSection deviceSection = multiView.getDeviceSection(slot);
				// A failure needs both the error text in the lowercased command info and status 2.
				// Either one alone takes the normal branch.
				if (opInfo.getCmdInfo().toLowerCase().indexOf(Messages.ProgressUpdater_Error) != -1 && opInfo.getCmdStatus() == 2) {
					// The counters change only inside this Runnable, which runs on the UI thread,
					// so updates to them never overlap.
					fail_op++;
					multiView.setFailedOps(fail_op);
					/* record the status of this operation in the configView */
					configView.statusID.put(opInfo.getOperationID(),true);
					/* compute the failure rate to update the progressbar in the
					 * MultipanelView */

					int failRate = (int) ((float) fail_op / (fail_op + successful_op) * 100);
					// failRate is divided as float before truncation. 1 failure with 3 successes
					// gives 25. 2 failures with 1 success gives 66, from 66.67.
					multiView.setFailureRate(failRate);
					// Display.getCurrent() is non-null here only because run executes on the UI
					// thread.
					deviceSection.text.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					deviceSection.text.redraw();
					deviceSection.progressBar.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					deviceSection.progressBar.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					deviceSection.progressBar.setState(SWT.ERROR);
					deviceSection.progressBar.redraw();
				} else {
					deviceSection.text.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
					deviceSection.text.redraw();
					deviceSection.progressBar.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
					deviceSection.progressBar.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
					deviceSection.progressBar.setState(SWT.NORMAL);
					deviceSection.progressBar.redraw();
				}

				deviceSection.text.setText(opInfo.getCmdInfo());
				deviceSection.text.redraw();

				/* Calculate the ratio with the operation progress and the total
				 * commands to run */
				float value = (float) opInfo.getCmdIndex() / totalCommands * 100;
				// The cast truncates. Command 3 of 8 gives 37.5, shown as 37.
				int intValue = (int) value;

				deviceSection.progressBar.setSelection(intValue);

				/* if the last command was executed, report the success of the
				 * operation. */
				if (configView.getTotalCommandNumber() == opInfo.getCmdIndex() && opInfo.getCmdStatus() == 1) {
					// Success counts only when the last command index is reached with status 1.
					// The bar is then forced to 100, so rounding never leaves it short.
					successful_op++;
					multiView.setSuccesfulOps(successful_op);

					deviceSection.text.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));
					deviceSection.text.redraw();
					deviceSection.progressBar.setSelection(100);
					deviceSection.progressBar.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
					deviceSection.progressBar.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
					deviceSection.progressBar.redraw();
					/* the operation has finished, mark the operation as
					 * finished */
					configView.setOperationAsFinished();

				} else {
					/* the operation is still running, mark it as running */
					configView.setOperationAsRunning();
				}

			}
		});

	}

}
