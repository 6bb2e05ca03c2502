package com.elnerix.mfgtool.wizards;

import com.elnerix.mfgtool.Messages;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.internal.ide.filesystem.FileSystemStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

/**
 * 	<MfgToolImportWizardPage>
 * @e
 *   This class is part of the mfgtool wizard and is the page user interface.
 *
 *	@e
 */
public class MfgToolImportWizardPage extends WizardPage implements
		IOverwriteQuery {

	// This field stores the Profile name (which is set by the user) for resource
	// creation
	protected String profileName = null;

	// This field stores the location directory (which is set by the user)
	protected String location = null;

	/**
	 * Set by any key press in the name field, including arrow keys, and cleared when the field is
	 * emptied. While true, location changes leave the name alone.
	 */
	protected boolean profileNameSetByUser = false;
	
	// UI widgets' instances
	protected Text profileNameTextField;
	protected Text locationTextField;

	private FileSystemStructureProvider structureProvider = new FileSystemStructureProvider();

	private String errorMessage = null;

	protected MfgToolImportWizardPage() {
		super(Messages.MfgToolImportWizard_PageName, Messages.MfgToolImportWizard_PageTitle, null);
		setDescription(Messages.MfgToolImportWizard_PageDescription);
		// Stays incomplete until both fields pass validatePage.
		setPageComplete(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());

		// initialize the dialog unit conversion for this page
		initializeDialogUnits(parent);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite,
				"org.eclipse.ui.file_system_import_wizard_page"); //$NON-NLS-1$

		GridLayout gridLayout = new GridLayout();
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);

		createNameWidgets(composite);
		createLocationWidgets(composite);

		setControl(composite);
	}

	private void createLocationWidgets(Composite workArea) {
		//Group properties.
		Group group = new Group(workArea, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		//display a label for my group
		group.setText(Messages.MfgToolImportWizardPage_LocationLabel);
		group.setToolTipText(Messages.MfgToolImportWizardPage_ProfileToolTip);
		
		locationTextField = new Text(group, SWT.SINGLE | SWT.BORDER);
		locationTextField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		locationTextField.setToolTipText(Messages.MfgToolImportWizardPage_ProfileToolTip);
		locationTextField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String str = locationTextField.getText();
				if(str != null) {
					// Stored before validating, because validateLocation and updateProfileName
					// read this field.
					location = str;
					if(validateLocation())
						updateProfileName();
				}
				// validatePage relies on the errorMessage left behind by validateLocation.
				setPageComplete(validatePage());
			}
		});
		
		Button button = new Button(group, SWT.PUSH);
		button.setSize(75, 23);
		button.setText(Messages.MfgToolImportWizardPage_Browse);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String directory=null;
				String currentLocation = locationTextField.getText();
				// The browser opens at the current entry, or at its parent when the entry is a
				// file. An empty entry passes a null filter path.
				if(currentLocation != null && !currentLocation.isEmpty()) {
					File file = new File(currentLocation);
					if(file.isFile())
						directory = file.getParent();
					else
						directory = currentLocation;					
				}
					
				DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								SWT.OPEN | SWT.APPLICATION_MODAL);
				dialog.setText(Messages.MfgToolImportWizardPage_BrowserTitle);
				dialog.setFilterPath(directory);
				String dirChosen = dialog.open();
				if(dirChosen != null) {
					// setText fires the modify listener, so a browsed directory is validated just
					// like a typed one.
					locationTextField.setText(dirChosen);
				}
			}
		});	

	}

	private void createNameWidgets(Composite workArea) {
		//Group properties.
		Group group = new Group(workArea, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		//display a label for my group
		group.setText(Messages.MfgToolImportWizardPage_NameField);
		group.setToolTipText(Messages.MfgToolImportWizardPage_NameToolTip);
		
		profileNameTextField = new Text(group, SWT.SINGLE | SWT.BORDER);
		profileNameTextField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileNameTextField.setToolTipText(Messages.MfgToolImportWizardPage_NameToolTip);
		profileNameTextField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String str = profileNameTextField.getText();
				if(str != null) {
					profileName = str;
					if(str.isEmpty())//back to default string
						profileNameSetByUser = false;
				}					
				setPageComplete(validatePage());
			}
		});
		profileNameTextField.addKeyListener(new KeyAdapter() {			
			public void keyPressed(KeyEvent e) {
				// setText does not raise key events, so auto-filled names keep this false.
				profileNameSetByUser = true;
			}
		});

		
	}

	/**
	 * Called upon validation of the location.
	 * Upon each successful resolution of the location folder path,
	 * and if the profileName field has not been edited since this location
	 * was last resolved, the profile name is updated to match.
	 */
	protected void updateProfileName() {
		// Example: location "/work/boards/imx" gives "imx".
		File file = new File(location);
		String name = file.getName();
		
		// Skipping an unchanged name avoids a setText that would refire the name listener.
		if(name.equals(profileName))
			return;
		
		if(!profileNameSetByUser)
			profileNameTextField.setText(name);
	}

	public boolean finish() {
		
		// Non-null here, because the page cannot complete while location is null or empty.
		String tmp = location;
		final String sep = File.separator;
		//If the user selected the default profile folder itself, import from its parent
		if(tmp.endsWith(Messages.MfgToolImportWizardPage_DefaultProfileName)) { 
			// Example: if the default profile name is P, "/work/P" becomes "/work". A name ending
			// in P without a separator before it is kept.
			int ind = tmp.lastIndexOf(sep + Messages.MfgToolImportWizardPage_DefaultProfileName);
			if(ind != -1)
				tmp = tmp.substring(0, ind);
		}
		File source = new File(tmp);
		// All files matching the profile criteria, for use in importing
		File[] listOfFiles = source.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Accepts profile entries, entries containing the configuration file name, and
				// .log files.
				if(name.endsWith(Messages.General_DefaultProfileName) || 
								name.contains(Messages.General_ConfigFile) || 
								name.endsWith(".log")) //$NON-NLS-1$
					return true;
					else
					return false;
			}
			
		});

		// Resources go under a top-level container named after the profile, e.g. "/imx".
		ImportOperation operation = new ImportOperation(
							new Path('/' + profileName), source,
							structureProvider, this, Arrays.asList(listOfFiles));

		operation.setContext(getShell());
		// Workspace resources link to the files on disk instead of copying them.
		operation.setCreateLinks(true);
		// Entries land directly under the profile container, without the source's folder chain.
		operation.setCreateContainerStructure(false);

		try {
			// Forked and cancelable: the operation runs off the UI thread, which is why
			// queryOverwrite uses syncExec.
			getContainer().run(true, true, operation);
		} catch (InvocationTargetException e) {
			// A failed import returns false after this dialog, so the perspective is not switched.
			MessageDialog.open(MessageDialog.ERROR, getShell(), Messages.MfgToolImportWizardPage_InternalError, 
							NLS.bind(Messages.MfgToolImportWizardPage_ErrorDuringOperation, e.getCause()), 
							SWT.SHEET);
			return false;
		} catch (InterruptedException e) {
			// A cancelled import returns false, so the perspective is not switched.
			return false;
		}

		IStatus status = operation.getStatus();
		if (!status.isOK()) {
			ErrorDialog.openError(getShell(), Messages.MfgToolImportWizardPage_ImportError, status
					.getMessage(), status);
			return false;
		}

		return true;
	}


	/**
	 * Valid only when location exists and is a directory holding at least one subdirectory whose
	 * name ends with the default profile name. On failure it also sets the page message and marks
	 * the page incomplete.
	 */
	protected boolean validateLocation() {
		boolean isValid = false;

		if (location == null)
			errorMessage = Messages.MfgToolImportWizardPage_NonExistentPath;
		else {
			if (location.isEmpty())
				errorMessage = Messages.MfgToolImportWizardPage_NonExistentPath;
			else {
				File f = new File(location);
				if (!f.exists())
					errorMessage = Messages.MfgToolImportWizardPage_NonExistentPath;
				else {
					File[] list = f.listFiles(new FilenameFilter() {

						//Return all items whose names end with the default profile name
						@Override
						public boolean accept(File dir, String name) {
							if (name.endsWith(Messages.General_DefaultProfileName))
								return true;
							else
								return false;
						}

					});
					// Assumed to fail until a matching subdirectory is found.
					errorMessage = Messages.MfgToolImportWizardPage_InvalidDirectory;
					// list is null when the location is not a directory
					if (list != null) {
						for (int i = 0; i < list.length; i++) {						
							if (list[i].exists() && list[i].isDirectory()) {
								errorMessage = null;
								isValid = true;
								break;
							}
						}
					}

				}
			}
		}

		if(errorMessage != null) {
			setErrorMessage(errorMessage);
			setPageComplete(false);			
		}
		else
			setErrorMessage(errorMessage);

		return isValid;
	}

	protected boolean validatePage() {

		// A name edit alone does not revalidate location; errorMessage still holds the last
		// location result.
		if (errorMessage == null && location != null && !location.isEmpty()
				&& profileName != null && !profileName.isEmpty())
			return true;
		else
			return false;
	}

	public String queryOverwrite(String pathString) {
		final String title = ""; //$NON-NLS-1$
		final String message = NLS.bind(Messages.MfgToolImportWizard_existsQuestion, pathString);

		final String[] labels = { 
				IDialogConstants.YES_LABEL,
				IDialogConstants.YES_TO_ALL_LABEL,
				IDialogConstants.NO_LABEL,
				IDialogConstants.NO_TO_ALL_LABEL,
				IDialogConstants.CANCEL_LABEL };
		
		final MessageDialog dialog = new MessageDialog(
				getContainer().getShell(),
				title,
				null,
				message, 
				MessageDialog.QUESTION,
				labels,
				0) {
			// Show the dialog as a sheet where supported.
			protected int getShellStyle() {
				return super.getShellStyle() | SWT.SHEET;
			}
		};
		// Same order as labels, so a button index maps to its answer. These are the answer strings
		// IOverwriteQuery defines.
		final String[] response = { "YES", "ALL", "NO", "NOALL", "CANCEL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// must run MessageDialog by the UI thread
		// Called from the forked import thread. The dialog must open on the UI thread, and
		// syncExec blocks until the user answers.
		getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				dialog.open();
			}
		});

		// A negative code, as when the dialog is closed without pressing a button, is treated as
		// cancel.
		return (dialog.getReturnCode() < 0 ? "CANCEL" : response[dialog //$NON-NLS-1$
				.getReturnCode()]);
	}

}
