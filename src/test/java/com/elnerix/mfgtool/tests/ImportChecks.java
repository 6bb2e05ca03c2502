/*
 * Drives the Import wizard and checks the MfgTool perspective from the test thread, reaching the
 * UI thread through Ui's helpers. openWizard starts File > Import without waiting for it, waits
 * for the Import shell, picks the first wizard under the MfgTool category and moves to that
 * wizard's page. typeLocation then fills the location field. importFolder joins these steps with
 * the perspective-switch preference and waits for the new project, while importWizard checks the
 * error for a missing path and what Finish does at the always and never settings.
 */
package com.elnerix.mfgtool.tests;

import static com.elnerix.mfgtool.tests.Ui.*;

import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

import com.elnerix.mfgtool.Activator;
import com.elnerix.mfgtool.ui.Configuration;
import com.elnerix.mfgtool.ui.Multipanel;
import com.elnerix.mfgtool.ui.PreferenceSettings;

/** The jobs "open the MfgTool perspective" and "import a profiles folder". */
final class ImportChecks {
	private ImportChecks() {}

	static final String PERSPECTIVE = "com.elnerix.mfgtool.ui.perspective";

	/**
	 * StartupProbe runs this job first, before any import, so the perspective and its three views
	 * must already be showing at startup.
	 */
	static void perspective() throws Exception {
		check(PERSPECTIVE.equals(ui(() -> page().getPerspective().getId())), "MfgTool perspective is not open");
		for (String id : new String[] { IPageLayout.ID_PROJECT_EXPLORER, Configuration.VIEW_ID, Multipanel.VIEW_ID }) {
			// findView gives null for a view that is not open, so null is checked before
			// isPartVisible.
			check(ui(() -> page().findView(id) != null && page().isPartVisible(page().findView(id))), id + " not shown");
		}
	}

	/** File > Import, the MfgTool wizard, its location field typed into: returns the dialog. */
	static Shell openWizard() throws Exception {
		// executeCommand opens the modal dialog and returns only once it closes, so it is queued
		// with later and the test thread goes on; a failure here can only be printed.
		later(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.import", null);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		});
		Shell dialog = waitShell("Import");
		waitFor("the wizard list", 10000, () -> all(dialog, Tree.class).get(0).getItemCount() > 0);
		ui(() -> {
			Tree tree = all(dialog, Tree.class).get(0);
			for (TreeItem category : tree.getItems()) {
				if (category.getText().equals("MfgTool")) {
					Event expand = new Event();
					expand.item = category;
					// This is the Expand event a user's click sends, sent before the category's
					// first child is read.
					tree.notifyListeners(SWT.Expand, expand);
					TreeItem wizard = category.getItems()[0];
					tree.setSelection(wizard);
					Event select = new Event();
					select.item = wizard;
					// setSelection sends no event of its own, so a Selection event is sent for the
					// listeners to see the pick.
					tree.notifyListeners(SWT.Selection, select);
				}
			}
			click(button(dialog, "Next >"));
			return null;
		});
		// The shell's data is its JFace WizardDialog, and the page name shows that the MfgTool
		// page is current, not the wizard list.
		waitFor("the MfgTool wizard page", 10000, () -> all(dialog, Text.class).size() >= 2
				&& ((WizardDialog) dialog.getData()).getCurrentPage().getName().equals("MfgTool Profiles Import"));
		return dialog;
	}

	/** Types the location the way a user does: the page reads it from the text's modify events. */
	static void typeLocation(Shell dialog, String location) throws Exception {
		// The location field is the Text whose tooltip starts with The folder; findFirst().get()
		// throws if no such field exists, which fails the job.
		run(() -> all(dialog, Text.class).stream().filter(t -> t.getToolTipText() != null
				&& t.getToolTipText().startsWith("The folder")).findFirst().get().setText(location));
	}

	static IProject importFolder(Path folder, String switchSetting) throws Exception {
		// The preference is set before the wizard opens, so the setting is already in place when
		// Finish runs.
		Activator.getDefault().getPreferenceStore().setValue(PreferenceSettings.SWITCH_PERSPECTIVE_ON_IMPORT, switchSetting);
		Shell dialog = openWizard();
		typeLocation(dialog, folder.toString());
		check(ui(() -> button(dialog, "Finish").isEnabled()), "Finish disabled on a valid folder");
		run(() -> click(button(dialog, "Finish")));
		waitFor("the wizard to close", 20000, () -> dialog.isDisposed());
		// The project takes the folder's last name: makeProfilesFolder("line1") gives a folder
		// ending in line1 and so a project named line1.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getFileName().toString());
		waitFor("the project " + project.getName(), 10000, () -> project.exists());
		return project;
	}

	static void importWizard() throws Exception {
		// a path that is not there: its error, Finish stays disabled
		Shell dialog = openWizard();
		typeLocation(dialog, "/no/such/folder");
		String error = ui(() -> ((WizardDialog) dialog.getData()).getCurrentPage().getErrorMessage());
		check("The path does not exist.".equals(error), "error for a missing path: " + error);
		check(!ui(() -> button(dialog, "Finish").isEnabled()), "Finish enabled on a missing path");
		run(() -> dialog.close());

		// at "always", Finish creates the project and switches to the MfgTool perspective
		ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		// The resource perspective is shown first, so a switch to MfgTool can be seen.
		IProject project = importFolder(makeProfilesFolder("line1"), PreferenceSettings.SWITCH_PERSPECTIVE_ALWAYS);
		check(project.getFolder("Profiles").isLinked() && project.getFile("cfg.ini").isLinked()
				&& project.getFile("flash.log").isLinked(), "Profiles, cfg.ini and the .log are not linked");
		check(project.getFolder("Profiles/Linux/OS Firmware").exists(), "the profiles are not in the project");
		waitFor("the MfgTool perspective", 10000, () -> PERSPECTIVE.equals(page().getPerspective().getId()));

		// the wizard opened again keeps no location of the last import: a name alone does not finish
		Shell again = openWizard();
		run(() -> all(again, Text.class).stream().filter(t -> t.getToolTipText() != null
				&& t.getToolTipText().startsWith("The name")).findFirst().get().setText("nameonly"));
		check(!ui(() -> button(again, "Finish").isEnabled()), "Finish enabled with no location");
		run(() -> again.close());

		// at "never" the perspective stays as it is
		ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		importFolder(makeProfilesFolder("line2"), PreferenceSettings.SWITCH_PERSPECTIVE_NEVER);
		// A switch that should not happen cannot be waited for, so a fixed pause gives it time to
		// show.
		Thread.sleep(500);
		check("org.eclipse.ui.resourcePerspective".equals(ui(() -> page().getPerspective().getId())),
				"the perspective switched at never");
		// Later jobs use the Configuration and Multipanel views, so the MfgTool perspective is put
		// back.
		ui(() -> PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
	}
}
