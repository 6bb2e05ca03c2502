/*
 * Defines the tool's workbench perspective layout and switches to it after an import, depending on
 * a stored preference. createInitialLayout puts the project explorer on the left and the
 * multipanel view on the right, stacks the configuration view above the multipanel view, and hides
 * the editor area. openPerspective reads the switch setting. If it is "never", it returns at once.
 * If it is "prompt", it asks the user and may save the answer. Any other value switches directly.
 */
package com.elnerix.mfgtool.ui;

import com.elnerix.mfgtool.Activator;
import com.elnerix.mfgtool.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class Perspective implements IPerspectiveFactory {

	protected static final String PERSPECTIVE_LABEL = Messages.Perspective_Name;

	protected static final String PERSPECTIVE_ID = "com.elnerix.mfgtool.ui.perspective"; //$NON-NLS-1$

	public Perspective() {
	}

	public void createInitialLayout(IPageLayout layout) {
		layout.addView("org.eclipse.ui.navigator.ProjectExplorer", //$NON-NLS-1$
				IPageLayout.LEFT, 0.25f,
				layout.getEditorArea());

		layout.addView(Multipanel.VIEW_ID,
				IPageLayout.RIGHT, 0.25f,
				layout.getEditorArea());
		// A ratio of 0.66 gives the configuration view the top two thirds of the space taken from
		// the multipanel view.
		layout.addView(Configuration.VIEW_ID,
				IPageLayout.TOP, 0.66f, Multipanel.VIEW_ID);
		layout.setEditorAreaVisible(false);
	}

	public static void openPerspective() {
		IWorkbench workbench = PlatformUI.getWorkbench();

		boolean result = true;
		String pref = PreferenceSettings.getPerspectiveSwitchSetting();

		if (PreferenceSettings.SWITCH_PERSPECTIVE_NEVER.equals(pref))
			return;

		if (PreferenceSettings.SWITCH_PERSPECTIVE_PROMPT.equals(pref)) {
			String message = NLS.bind(Messages.Perspective_SwitchMessage, PERSPECTIVE_LABEL);
			MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(
					workbench.getActiveWorkbenchWindow().getShell(),
					Messages.Perspective_SwitchDialogTitle, message, null,
					false, Activator.getDefault().getPreferenceStore(),
					PreferenceSettings.SWITCH_PERSPECTIVE_ON_IMPORT);
			// Any answer other than Yes, including closing the dialog, counts as no.
			result = (dialog.getReturnCode() == IDialogConstants.YES_ID);
			// The answer is saved only when the toggle is checked: Yes becomes "always" and No
			// becomes "never", so later imports skip the prompt.
			if (dialog.getToggleState())
				PreferenceSettings.setPerspectiveSwitchSetting(result);
		}
		if (result) {
			try {
				workbench.showPerspective(PERSPECTIVE_ID, workbench.getActiveWorkbenchWindow());
			} catch (WorkbenchException e) {
				// A failure is only logged with the exception's cause, and no dialog is shown.
				Activator.log(IStatus.ERROR, Messages.Perspective_ErrorMessage, e.getCause());
			}				
		}
	}


}
