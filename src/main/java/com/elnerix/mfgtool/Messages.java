/*
 * Holds the UI strings as public static String fields that Eclipse NLS fills from a properties
 * bundle when the class is first initialized. Other classes read the fields directly, as
 * DeviceChangeNotifier does with Messages.DeviceChangeNotifier_Port. The JVM runs the static
 * initializer before the first field access, so callers never see the fields before loading has
 * been attempted. Each field name doubles as its key in the bundle, so a field and its key must be
 * renamed together.
 */
package com.elnerix.mfgtool;

import org.eclipse.osgi.util.NLS;

/** Class for managing the UI messages and titles. Make use of the NLS
 * functionalities  */
public class Messages extends NLS
/*------------------------------------*/
{
	/**
	 * Base name of the bundle, resolved like a resource bundle relative to the classpath; NLS
	 * picks locale variants of this file for the current locale when they exist. The trailing
	 * marker keeps Eclipse's string externalization checks from flagging this literal.
	 */
	private static final String BUNDLE_NAME = "com.elnerix.mfgtool.messages"; //$NON-NLS-1$

	/**
	 * The part before the underscore groups keys by class or area; for example, the
	 * DeviceChangeNotifier_ keys are the ones read by DeviceChangeNotifier. Every field must stay
	 * public, static and non-final, because NLS assigns them by reflection.
	 */
	public static String DeviceChangeNotifier_DeviceDisconnected;
	public static String DeviceChangeNotifier_HUBConnected;
	public static String DeviceChangeNotifier_HUBDisconnected;
	/**
	 * Concatenated directly with the port index to form a section title, so for port 3 the title
	 * is this text followed by 3, with no separator added in code.
	 */
	public static String DeviceChangeNotifier_Port;
	public static String DeviceChangeNotifier_StatusUnknown;
	public static String DeviceChangeNotifier_USBMassStorageDevice;
	public static String DeviceSection_Drives;
	public static String DeviceSection_NoDeviceConnected;
	public static String DeviceSection_UnassignedDevice;
	public static String ProgressUpdater_Done;
	/**
	 * ProgressUpdater searches the lowercased command info for this text, so the bundle value has
	 * to be lowercase itself or it can never match.
	 */
	public static String ProgressUpdater_Error;
	public static String SavedConfigurationHandler_DefaultSaveFileName;
	public static String SavedConfigurationHandler_SaveErrorMessage;
	public static String SettingsMaker_0;
	public static String MfgToolImportWizard_PageDescription;
	public static String MfgToolImportWizard_PageName;
	public static String MfgToolImportWizard_PageTitle;
	public static String MfgToolImportWizard_WizardName;
	public static String MfgToolImportWizard_existsQuestion;
	public static String MfgToolImportWizard_overwriteNameAndPathQuestion;
	public static String MfgToolImportWizard_WindowTitle;
	public static String MfgToolImportWizardPage_Browse;
	public static String MfgToolImportWizardPage_BrowserTitle;
	public static String MfgToolImportWizardPage_ErrorDuringOperation;
	public static String MfgToolImportWizardPage_ErrorGeneratingContainer;
	public static String MfgToolImportWizardPage_ProfileToolTip;
	public static String MfgToolImportWizardPage_InternalError;
	public static String MfgToolImportWizardPage_InvalidDirectory;
	public static String MfgToolImportWizardPage_LocationLabel;
	public static String MfgToolImportWizardPage_NonExistentPath;
	public static String MfgToolImportWizardPage_ImportError;
	public static String MfgToolImportWizardPage_ContainerDescription;
	public static String MfgToolImportWizardPage_DefaultProfileName;
	public static String MfgToolImportWizardPage_NameField;
	public static String MfgToolImportWizardPage_NameToolTip;
	public static String Multipanel_ClosePort;
	public static String Multipanel_ErrorMessageCouldNotOpen;
	public static String Multipanel_ErrorOpenConosle;
	public static String Multipanel_FailedOperations;
	public static String Multipanel_FailureRate;
	public static String Multipanel_OpenPort;
	public static String Multipanel_ScanPorts;
	public static String Multipanel_SerialPort;
	public static String Multipanel_StatusInformation;
	public static String Multipanel_SuccessfulOperations;
	public static String Multipanel_Port;
	public static String Perspective_ErrorMessage;
	public static String Perspective_Name;
	public static String Perspective_SwitchMessage;
	public static String Perspective_SwitchDialogTitle;
	public static String Configuration_Cancel;
	public static String Configuration_Command;
	public static String Configuration_CommandSelectorLabel;
	public static String Configuration_DefaultSaveFileName;
	public static String Configuration_Description;
	public static String Configuration_Error;
	public static String Configuration_ErrorCancel;
	public static String Configuration_ErrorInitializaton;
	public static String Configuration_ErrorInvalidConfiguration;
	public static String Configuration_ErrorLoading;
	public static String Configuration_ErrorMessageEmptyProfilesFolder;
	public static String Configuration_ErrorMessageFileSaveFail;
	public static String Configuration_ErrorMessageInvalidConfiguration;
	public static String Configuration_ErrorMessageInvalidProfileMissingXML;
	public static String Configuration_ErrorMessageLoadFileInvalid;
	public static String Configuration_ErrorMessageMultipanelView;
	public static String Configuration_ErrorMessageNoProjects;
	public static String Configuration_ErrorMessageNotValidSelection;
	public static String Configuration_ErrorMessageOperationCompromised;
	public static String Configuration_ErrorMessageOperationNotStart;
	public static String Configuration_ErrorMessageOperationStop;
	public static String Configuration_ErrorMessageProfileFolderInvalid;
	public static String Configuration_ErrorMessageSaveFileNotExist;
	public static String Configuration_ErrorMessageUCLFileInvalid;
	public static String Configuration_ErrorMessageUCLKeywords;
	public static String Configuration_ErrorMessageUCLParseFail;
	public static String Configuration_ErrorMultipanelView;
	public static String Configuration_ErrorNotValid;
	public static String Configuration_ErrorOperation;
	public static String Configuration_ErrorProjectUnselected;
	public static String Configuration_ErrorSaveFile;
	public static String Configuration_ErrorUCLParsing;
	public static String Configuration_Finish;
	public static String Configuration_ImportProfilesPrompt;
	public static String Configuration_None;
	public static String Configuration_NumberDevicesSelectorLabel;
	public static String Configuration_Open;
	public static String Configuration_Pause;
	public static String Configuration_ProfileSelectorError;
	public static String Configuration_ProfileSelectorLabel;
	public static String Configuration_ProjectSelectorLabel;
	public static String Configuration_Resume;
	public static String Configuration_Save;
	public static String Configuration_SaveConfiguration;
	public static String Configuration_ScriptSelectorLabel;
	public static String Configuration_SDCard;
	public static String Configuration_SelectCommandList;
	public static String Configuration_SelectionError;
	public static String Configuration_SelectNumberDevices;
	public static String Configuration_SelectProfile;
	public static String Configuration_SelectProject;
	public static String Configuration_SelectScript;
	public static String Configuration_Start;
	public static String Configuration_Type;
	public static String Configuration_UCLFileCMD;
	public static String Configuration_UCLFileLIST;
	public static String Configuration_Value;
	public static String Configuration_Variable;
	public static String General_UCLFileName;
	public static String General_UCLFileParentDirectory;
	public static String General_ConfigFile;
	public static String General_DefaultProfileName;
	public static String General_VBSFileEnding;
	public static String General_NativeCodeLibLoadFail;

	/**
	 * Runs once at class initialization; initializeMessages loads the bundle and assigns each
	 * field whose name matches a key. A field with no matching key receives a placeholder message
	 * naming the key instead of staying null, so a missing translation shows up in the UI rather
	 * than as a NullPointerException.
	 */
	static
	// --------------------------------
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only as a holder of static fields and is never instantiated.
	 */
	private Messages() {}
}
