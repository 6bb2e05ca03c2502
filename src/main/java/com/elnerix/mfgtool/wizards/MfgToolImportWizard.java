package com.elnerix.mfgtool.wizards;

import com.elnerix.mfgtool.Messages;
import com.elnerix.mfgtool.ui.Perspective;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * 	<MfgToolImportWizard>
 * @e
 *   This class creates a wizard for importing an MfgTool profile.
 *
 *	@e
 */
public class MfgToolImportWizard extends Wizard implements IImportWizard {
	
	IWorkbench workbench;
	MfgToolImportWizardPage wizardPage;

	/**
	 * Constructor.
	 */
	public MfgToolImportWizard() {
	}

	@Override
	public void addPages() {
		super.addPages();
		setWindowTitle(Messages.MfgToolImportWizard_WindowTitle);
		wizardPage= new MfgToolImportWizardPage();
		addPage(wizardPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
	}

	public boolean performFinish() {

		// wizardPage exists only after addPages. The import runs here, and the perspective switch
		// happens only if it succeeded.
		boolean success = wizardPage.finish();
		if(success) 
			Perspective.openPerspective();
		
		//Return true to close the wizard, even if the import encountered errors
		return true;
	}

}
