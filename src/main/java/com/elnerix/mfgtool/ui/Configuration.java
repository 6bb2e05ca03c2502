package com.elnerix.mfgtool.ui;

import com.elnerix.mfgtool.Command;
import com.elnerix.mfgtool.CommandList;
import com.elnerix.mfgtool.DeviceChangeNotifier;
import com.elnerix.mfgtool.Messages;
import com.elnerix.mfgtool.ProgressUpdater;
import com.elnerix.mfgtool.SettingsMaker;
import com.elnerix.mfgtool.ToolConfiguration;
import com.elnerix.mfgtool.mfgtoollib.LibHandle;
import com.elnerix.mfgtool.mfgtoollib.MfgToolLib;
import com.elnerix.mfgtool.mfgtoollib.OperationInformation;
import com.elnerix.mfgtool.mfgtoollib.PhaseInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Configuration extends ViewPart 
{	
	public static final String VIEW_ID = "com.elnerix.mfgtool.ui.configuration";
	public enum STATES { INITIAL, VALID_CONFIGURATION,INITIALIZE_TOOL, RUNNING_OP, PAUSED_OP, FINISHED_OP, CANCELLED_OP, RESET};
	
	/**
	 * Strings used to be displayed on the buttons as well as the labels used by the Combos 
	 */
	protected static final String SAVE_CONFIGURATION = Messages.Configuration_SaveConfiguration;
	protected static final String START_OPERATION = Messages.Configuration_Start;
	protected static final String PAUSE_OPERATION = Messages.Configuration_Pause;
	protected static final String RESUME_OPERATION = Messages.Configuration_Resume;
	protected static final String CANCEL_OPERATION = Messages.Configuration_Cancel;
	protected static final String FINISH_OPERATION = Messages.Configuration_Finish;
	
	/*
	 * Strings filling the combo boxes
	 */
	private String[] numDevicesList = {"1","2","3","4"};
	private String[] commandOptions;
	public String[] profileOptions;
	private String[] projectOptions;
	private String[] scriptOptions;
	/**
	 * Set by the comboNumDevices member as soon as an option is selected from the Number Devices combo
	 */
	protected String numDevices;
	
	protected String profileLocation = null;
	protected String profileParentDirectory = null;	// Directory containing the profiles folder

	
	protected ArrayList<CommandList> commandList;
	
	/*
	 * Widgets created by the Configuration class
	 */
	protected Combo projectCombo;
	protected Combo commandCombo;
	protected Combo profileCombo;
	protected Combo scriptCombo;
	protected TableViewer commandTableViewer;
	protected Table commandTable;
	protected File currentUCL;
	protected Combo comboNumDevices;
	protected Button saveButton;
	protected Button startButton;
	protected Button cancelButton;
	protected Button consoleEnabled;
	protected TableViewer tviewer;
	
	/*
	 * Classes that help support Configuration's logic 
	 */
	protected SettingsMaker settingMaker;
	protected STATES state = STATES.INITIAL;
	public boolean done;
	
	//Lib instances
	private LibHandle handle = null;
	private MfgToolLib lib = null;
	protected String profile = null;		// What profile of the selected project is being used
	protected String storage  = null;		// What boot device and device is being used.
	public int currentNumDevices;
	protected VariableList uclKeywords = new VariableList();
	private OperationInformation[] opInfoArray;
	private PhaseInformation[] phaseInfoArray;
	public	int[] portNumbers;
	public  long[] operationID;
	public  int[] phaseCommands;
	public	int[] singlePhaseCommands;
	private int totalCommandNumber;
	
	// Multipanel Window
	protected Multipanel multiView;
	
	/**
	 * Keyed by operation ID. Set to false when printOpInfo first ties an operation to a slot.
	 */
	public Hashtable<Long,Boolean> statusID = new Hashtable<Long,Boolean>();
	
	/**
	 * Default Constructor for the configuration part.
	 */
	public Configuration() 
	{	}
	
	/**
	 * This creates a Label and Combo pair using their respective default settings.
	 * The label is centered to the left and is set to the appropriate text option
	 * 
	 * The combo fills the space to the right of the label and is centered vertically
	 * 
	 * @param parent Parent Composite that will contain both the combo and its label
	 * @param labeltext Text for the created combo 
	 * @return The combo created inside the parent
	 */
	protected Combo createComboSelection(Composite parent, String labeltext)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		label.setText(labeltext + ": ");
		
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		GridData gdata = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		combo.setLayoutData(gdata);
		
		return combo;
	}
	
	@Override
	@SuppressWarnings("unused")
	public void createPartControl(final Composite parent) 
	{
		final ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		sc.setLayout(new GridLayout(2, false));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		
		Composite outerComposite = new Composite(sc, SWT.NONE);
		outerComposite.setLayout(parent.getLayout());
		
		final Composite uiComposite = new Composite(outerComposite, SWT.NONE);
		uiComposite.setLayout(new GridLayout(2, false));
		uiComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Project Selector Creation
		 *-----------------------------------------------------------------------------------------------------------------------*/
		projectCombo = createComboSelection(uiComposite, Messages.Configuration_ProjectSelectorLabel);
		projectOptions = new String[] {Messages.Configuration_None};
		projectCombo.setItems(projectOptions);
		projectCombo.setEnabled(true);
		projectCombo.addMouseListener(new MouseAdapter() 
		{
			public void mouseDown(MouseEvent e) 
			{
				/*
				 * If the option count changed then the combo gets updated with the available
				 * projects in the workspace.
				 */
				updateProjectOptions();
			}
		});
		projectCombo.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				if(projectCombo.getText().equals(Messages.Configuration_None))
				{
					profileCombo.setEnabled(false);
					showMessage(Messages.Configuration_Error,Messages.Configuration_ErrorMessageNoProjects);
				}
				else
				{
					profileCombo.setEnabled(true);
					// The profiles location is reloaded only when the chosen project differs from
					// the one whose directory is stored.
					if((profileParentDirectory == null) || (!profileParentDirectory.endsWith(File.separator + projectCombo.getText())))
					{
						//Gets a handle on the resources plugin
						profileLocation = ResourcesPlugin.getWorkspace().getRoot().getProject(projectCombo.getText()).getFolder(Messages.General_DefaultProfileName).getLocation().toOSString();
						if( (profileLocation != null) && (!profileLocation.isEmpty()) )
						{
							// Strips the profiles folder from the location, so "<project
							// dir>/<profiles folder>" gives "<project dir>".
							int i = profileLocation.lastIndexOf(File.separator + Messages.General_DefaultProfileName);
							profileParentDirectory = profileLocation.substring(0, i);
							updateProfileOptions();
							// Clearing profile ensures the forced selection below is not treated
							// as a reselection of the same profile, so its UCL file is parsed.
							profile = null;
							profileCombo.select(0);
							// A selection made by select() sends no selection event, so the
							// profile listener is invoked by hand.
							profileCombo.notifyListeners(SWT.Selection, new Event());
							enableButtons();
						}
						else
						{
							showMessage(Messages.Configuration_ErrorInvalidConfiguration, Messages.Configuration_ErrorNotValid);
						}
					}
				}
			}
		});
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Profile Selector Creation
		 *-----------------------------------------------------------------------------------------------------------------------*/
		profileCombo = createComboSelection(uiComposite, Messages.Configuration_ProfileSelectorLabel);
		profileOptions = new String[] { Messages.Configuration_None }; 
		profileCombo.setItems(profileOptions);
		profileCombo.setEnabled(false);
		profileCombo.addMouseListener(new MouseAdapter() 
		{
			public void mouseDown(MouseEvent e) 
			{
				/*
				 * If the option count changed then the combo gets updated with the available
				 * profiles of the selected project.
				 */
				updateProfileOptions();
			}
		});
		profileCombo.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				if(profileLocation == null)
				{
					showMessage(Messages.Configuration_ProfileSelectorError,Messages.Configuration_ErrorProjectUnselected);
					profile = null;
					enableUI(false);
				}
				else
				{
					if(profileCombo.getText().equals(Messages.Configuration_None))
					{
						showMessage(Messages.Configuration_ProfileSelectorError,Messages.Configuration_ErrorMessageEmptyProfilesFolder);
						profile = null;
						enableUI(false);
					}
					else
					{
						// Reselecting the current profile only re-enables the UI and does not
						// parse its UCL file again.
						if( (profile != null) && profile.equals(profileCombo.getText()) )
						{
							enableUI(true);
						}
						else
						{
							profile = profileCombo.getText();
							
							// The UCL file is expected at <profiles folder>/<profile>/<UCL parent
							// directory>/<UCL file name>.
							String xmlPath = profileLocation + File.separator + profile + File.separator + Messages.General_UCLFileParentDirectory + File.separator + Messages.General_UCLFileName; 
							
							File temp = new File(xmlPath);
							if(!temp.exists())
							{
								showMessage(Messages.Configuration_ProfileSelectorError,Messages.Configuration_ErrorMessageInvalidProfileMissingXML);
								enableUI(false);
							}
							else
							{
								// Validating the unique configuration of the recently selected project and profile
								if(updateConfigutationSettings(xmlPath))
								{
									enableUI(true);
									enableButtons();
								}
								else
								{
									enableUI(false);
									// A profile whose UCL file fails to parse is forgotten, so
									// selecting it again retries the parse.
									profile = null;
									enableButtons();
								}
							}
						}
					}
				}
			}
		});
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Script Selector Creation
		 *-----------------------------------------------------------------------------------------------------------------------*/
		scriptCombo = createComboSelection(uiComposite, Messages.Configuration_ScriptSelectorLabel);
		scriptOptions = new String[] { Messages.Configuration_None };
		scriptCombo.setItems(scriptOptions);
		scriptCombo.setEnabled(false);
		scriptCombo.addMouseListener(new MouseAdapter() 
		{
			public void mouseDown(MouseEvent e) 
			{
				/*
				 * If the option count changed then the combo gets updated with the available scripts
				 */
				updateScriptOptions();
			}
		});
		scriptCombo.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				if( (profileLocation == null) || (projectCombo.getSelectionIndex() == -1) )
				{
					showMessage(Messages.Configuration_SelectionError,Messages.Configuration_SelectScript);
				}
				else
				{
					if( (profile == null) || (profileCombo.getSelectionIndex() == -1))
					{
						showMessage(Messages.Configuration_SelectionError,Messages.Configuration_SelectProject);
					}
					else
					{
						// Choosing the none option fills the table with the base UCL keywords,
						// skipping empty names, and then adds ten blank rows for new entries.
						if(scriptCombo.getText().equals(Messages.Configuration_None))
						{
							enableUI(true);
							ArrayList<Variable> varlist = new ArrayList<Variable>();
							Map<String,String> temp = settingMaker.getBaseUCLKeywords();
							for(Map.Entry<String, String> curr : temp.entrySet())
							{
								if(!curr.getKey().equals(""))
								{
									varlist.add(new Variable(curr.getKey(),curr.getValue()));
								}
							}
							for(int i = 0; i < 10; i++)
							{
								varlist.add(new Variable("",""));
							}
							uclKeywords.setList(varlist);
							tviewer.setInput(uclKeywords);
						}
						else
						{
							loadScript(scriptCombo.getText());
						}
						
						enableButtons();
					}
				}
			}
		});
		
		final ScrolledComposite sctemp = new ScrolledComposite(uiComposite, SWT.H_SCROLL| SWT.V_SCROLL | SWT.BORDER);
		sctemp.setExpandHorizontal(true);
		sctemp.setExpandVertical(false);
		sctemp.setLayout(new GridLayout(1,true));
		sctemp.setEnabled(true);
		sctemp.setMinSize(uiComposite.computeSize(5, 5));		
		
		final Composite tableComposite = new Composite(sctemp, SWT.NONE);
		tableComposite.setEnabled(true);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		tableComposite.setVisible(true);
		sctemp.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true, 2, 1));
		
		sc.addListener(SWT.Resize, new Listener()
		{
			
			@Override
			public void handleEvent(Event e) {
				// The table area follows the outer scroll width and is 240 pixels shorter than it.
				// For example, a height of 600 gives 360.
				tableComposite.setSize(sctemp.getSize().x, sc.getSize().y-240);
			}
		});
		
		final TableColumnLayout layout = new TableColumnLayout();
		tableComposite.setLayout(layout);
		sctemp.setContent(tableComposite);
		
		tviewer = new TableViewer(tableComposite,SWT.H_SCROLL | SWT.V_SCROLL |SWT.BORDER|SWT.FULL_SELECTION);
		
		final Table table1 = tviewer.getTable();
		table1.setVisible(true);
		table1.setHeaderVisible(true);
		table1.setLinesVisible(true);
		
		final TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tviewer,SWT.NONE);
		
		final TableColumn tblclmnFirst = tableViewerColumn_1.getColumn();
		layout.setColumnData(tblclmnFirst, new ColumnWeightData(2,20,true));
		tblclmnFirst.setText(Messages.Configuration_Variable);
		
		tviewer.setLabelProvider(new CTableLabelProvider());
		tviewer.setContentProvider(new CTableContentProvider());		
		tableViewerColumn_1.setEditingSupport(new ConfigurationSettingVariableEditingSupport(tviewer));
		
		final TableViewerColumn tableViewerColumn_2 = new TableViewerColumn(tviewer,SWT.NONE);
		
		final TableColumn tblclmnLast = tableViewerColumn_2.getColumn();
		layout.setColumnData(tblclmnLast, new ColumnWeightData(2,20,true));
		tblclmnLast.setText(Messages.Configuration_Value);
		
		tviewer.setLabelProvider(new CTableLabelProvider());
		tviewer.setContentProvider(new CTableContentProvider());		
		tableViewerColumn_2.setEditingSupport(new ConfigurationSettingValueEditingSupport(tviewer));
		
		// Five blank rows let keywords be typed before any script is loaded.
		ArrayList<Variable> varlist = new ArrayList<Variable>();
		// Initializing the list of UCL keywords table.
		for(int i = 0; i < 5; i++)
		{
			varlist.add(new Variable("",""));
		}
		uclKeywords.setList(varlist);
		tviewer.setInput(uclKeywords);
		
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Command Selector Creation
		 *-----------------------------------------------------------------------------------------------------------------------*/
		Label commandLabel = new Label(uiComposite, SWT.NONE);
		commandLabel.setText(Messages.Configuration_CommandSelectorLabel);
		
		commandCombo = new Combo(uiComposite, SWT.READ_ONLY);
		GridData gdCommand = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		commandCombo.setLayoutData(gdCommand);
		commandOptions = new String[] {Messages.Configuration_SDCard};
		commandCombo.setItems(commandOptions);
		commandCombo.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				updateCommandTable();
				enableButtons();
			}
		});
		
		
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Number of Devices Selector
		 *-----------------------------------------------------------------------------------------------------------------------*/
		Label numDevicesLabel = new Label(uiComposite, SWT.NONE);
		numDevicesLabel.setText(Messages.Configuration_NumberDevicesSelectorLabel);
		
		comboNumDevices = new Combo(uiComposite, SWT.READ_ONLY);
		comboNumDevices.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboNumDevices.setItems(numDevicesList);
		comboNumDevices.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				numDevices  = comboNumDevices.getText();
				// The items are fixed at "1" to "4", so parsing always yields 1 to 4.
				currentNumDevices = Integer.parseInt(numDevices);
				multiView = Multipanel.openMultipanelView();
				if(multiView == null)
				{
					showMessage(Messages.Configuration_ErrorMultipanelView,Messages.Configuration_ErrorMessageMultipanelView);
				}
				else
				{
					multiView.updateSelection(currentNumDevices);
					enableButtons();
				}

			}
		});
		
		ComboViewer cViewer = new ComboViewer(comboNumDevices);
		cViewer.setContentProvider(new ArrayContentProvider());
		cViewer.setInput(numDevicesList);
		
		// The device-count combo is the selection provider this view offers to the workbench.
		getSite().setSelectionProvider(cViewer);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Saving the currently selected configuration
		 *-----------------------------------------------------------------------------------------------------------------------*/
		enableUI(false);
		
		saveButton = new Button(uiComposite,SWT.NONE);
		saveButton.setText(SAVE_CONFIGURATION);
		GridData gdButton = new GridData(SWT.FILL,SWT.TOP,true,false,1,2);
		saveButton.setLayoutData(gdButton);
		SelectionAdapter adapter = new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				runSaveConfigurationDialog();
			}
		};
		saveButton.addSelectionListener(adapter);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Start / Pause / Resume 
		 *-----------------------------------------------------------------------------------------------------------------------*/
		done = false;
		final Job job = new Job("My MfgTool Job") 
		{
			protected IStatus run(IProgressMonitor monitor) 
			{
				// The job loops until done is true, the state becomes RESET or the monitor is
				// cancelled.
				while (true) 
				{
					if (hasMoreWorkToDo()) 
					{
						return Status.OK_STATUS;
					}
					
					if(state == STATES.RESET)
					{
						// RESET is consumed here, and the state goes back to INITIAL before
						// stopping and uninitializing.
						state = STATES.INITIAL;
						String temp;
						
						temp = stopOperation();
						if(!temp.isEmpty())
						{
							showMessage(Messages.Configuration_ErrorOperation,Messages.Configuration_ErrorMessageOperationStop + "\n" + temp);
						}

						unitializeOperation();
						return Status.OK_STATUS;
					}
					if (monitor.isCanceled()) 
					{
						return Status.CANCEL_STATUS;
					}
				}
			}
			
			private boolean hasMoreWorkToDo() 
			{
				return done;
			}
		};
		
		startButton = new Button(uiComposite,SWT.NONE);
		startButton.setText(START_OPERATION);
		startButton.setEnabled(true);
		
		gdButton = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
		startButton.setLayoutData(gdButton);
		
		// The button's label serves as the operation state: Start leads to Pause, Pause leads to
		// Resume, and Finish returns to Start. The label constants must stay distinct.
		SelectionAdapter adapterStarter = new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				if(startButton.getText().equals(START_OPERATION))
				{
					// An empty string from validateConfig means every combo has a selection.
					if(!validateConfig().equals(""))
					{
						showMessage(Messages.Configuration_ErrorInvalidConfiguration,validateConfig());
					}
					else
					{
						String temp;
						
						multiView = Multipanel.openMultipanelView();
						if(multiView == null)
						{
							showMessage(Messages.Configuration_ErrorMultipanelView, Messages.Configuration_ErrorMessageMultipanelView);
						}
						else
						{
							multiView.setDeviceSectionsEnabled(true);
							
							temp = initializeOperation();
							if(!temp.isEmpty())
							{
								// A UCL parse failure only shows its message, and the button label
								// and state are left unchanged. Every other failure below reverts
								// to Start and uninitializes the lib.
								if(temp.equals(Messages.Configuration_ErrorMessageUCLParseFail))
								{
									showMessage(Messages.Configuration_ErrorInitializaton,Messages.Configuration_ErrorMessageUCLParseFail + "\n" + Messages.Configuration_ErrorMessageUCLKeywords);	
								}
								else
								{
									showMessage(Messages.Configuration_ErrorOperation,Messages.Configuration_ErrorMessageOperationNotStart + "\n" + temp);
									state = STATES.INITIAL;
									startButton.setText(START_OPERATION);
									job.cancel();
									unitializeOperation();
								}
							}
							else
							{
								temp = startOperation();
								if(!temp.isEmpty())
								{
									showMessage(Messages.Configuration_ErrorOperation,Messages.Configuration_ErrorMessageOperationNotStart + "\n" + temp);
									state = STATES.INITIAL;
									startButton.setText(START_OPERATION);
									job.cancel();
									unitializeOperation();
								}
								else
								{
									state = STATES.RUNNING_OP;
									startButton.setText(PAUSE_OPERATION);
								}				
							}
						}
					}
				}
				else if(startButton.getText().equals(PAUSE_OPERATION))
				{
					String temp;
					
					temp = stopOperation();
					if(!temp.isEmpty())
					{
						showMessage(Messages.Configuration_ErrorOperation,Messages.Configuration_ErrorMessageOperationStop + "\n" + temp);
						state = STATES.INITIAL;
						startButton.setText(START_OPERATION);
						job.cancel();
						unitializeOperation();
					}
					else
					{
						state = STATES.PAUSED_OP;
						startButton.setText(RESUME_OPERATION);
						cancelButton.setEnabled(true);
					}					
				}
				else if(startButton.getText().equals(RESUME_OPERATION))
				{
					String temp;
					temp = startOperation();
					if(!temp.isEmpty())
					{
						showMessage(Messages.Configuration_ErrorOperation,Messages.Configuration_ErrorMessageOperationNotStart + "\n" + temp);
						startButton.setText(START_OPERATION);
						cancelButton.setEnabled(false);
						state = STATES.INITIAL;
						job.cancel();
						unitializeOperation();
					}
					else
					{
						state = STATES.RUNNING_OP;
						startButton.setText(PAUSE_OPERATION);
						cancelButton.setEnabled(false);
					}

				}
				else if(startButton.getText().equals(FINISH_OPERATION))
				{
					job.done(null);
					unitializeOperation();
					state = STATES.INITIAL;
					startButton.setText(START_OPERATION);
					resetUI();
				}
			}
		};
		startButton.addSelectionListener(adapterStarter);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 						Cancel current operation and return to edit mode
		 *-----------------------------------------------------------------------------------------------------------------------*/
		cancelButton = new Button(uiComposite,SWT.NONE);
		cancelButton.setText(CANCEL_OPERATION);
		cancelButton.setEnabled(false);
		
		gdButton = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
		cancelButton.setLayoutData(gdButton);
		
		SelectionAdapter adapterCanceler = new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				String temp;
				
				temp = unitializeOperation();
				if(!temp.isEmpty())
				{
					showMessage(Messages.Configuration_ErrorCancel,temp);
				}
				startButton.setText(START_OPERATION);
				state = STATES.INITIAL;
				cancelButton.setEnabled(false);
				resetUI();
			}
		};
		cancelButton.addSelectionListener(adapterCanceler);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 *-----------------------------------------------------------------------------------------------------------------------*/
		/**
		 *	Composite containing the space for the command table created
		 */
		Composite xmlComposite = new Composite(outerComposite, SWT.NONE);
		xmlComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		commandTableViewer = new TableViewer(xmlComposite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		commandTable = commandTableViewer.getTable();
		commandTable.setHeaderVisible(true);
		commandTable.setLinesVisible(true);
		
		// A composite just created has not been laid out, so its width is usually 0 here. The
		// fallback of 300 gives three columns of 100 pixels each.
		int columnwidth = xmlComposite.getBounds().width;
		if(columnwidth <= 0)
			columnwidth = 300;
		
		TableColumn tblclmnType = new TableColumn(commandTable, SWT.NONE);
		tblclmnType.setWidth(columnwidth/3);
		tblclmnType.setText(Messages.Configuration_Type);
		
		TableColumn tblclmnCMD = new TableColumn(commandTable, SWT.NONE);
		tblclmnCMD.setWidth(columnwidth/3);
		tblclmnCMD.setText(Messages.Configuration_Command);
		
		TableColumn tblclmnDescription = new TableColumn(commandTable, SWT.NONE);
		tblclmnDescription.setWidth(columnwidth/3);
		tblclmnDescription.setText(Messages.Configuration_Description);
		
		sc.setContent(outerComposite);
		sc.addControlListener(new ControlAdapter() 
		{
		  @Override
		  public void controlResized(ControlEvent e) 
		  {
		    // The minimum size is recomputed for the current width, so scrollbars appear only when
		    // the content no longer fits.
		    Rectangle r = sc.getClientArea();
		    Point p = uiComposite.computeSize(r.width, SWT.DEFAULT);
		    sc.setMinSize(p);
		    sc.update();
		  }
		});
		
		enableButtons();
	}
	
	/**
	 * Start and Save are enabled together, and only when validateConfig finds every combo
	 * selected.
	 */
	protected void enableButtons()
	{
		
		String temp = validateConfig();
		if(temp.isEmpty())
		{
			startButton.setEnabled(true);
			saveButton.setEnabled(true);
		}
		else
		{
			startButton.setEnabled(false);
			saveButton.setEnabled(false);
		}
		startButton.update();
		saveButton.update();
	}
	
	/**
	 * Polls the setting manager for all possible run scripts and compares the list
	 * to the list of options already saved in the combo
	 * 
	 * The available scripts are sorted, with the "none" option placed first.
	 * The combo is only updated when the options changed.
	 */
	protected void updateScriptOptions()
	{
		List<String> options = null;
		if(settingMaker == null)
		{
			options = new ArrayList<String>();
			options.add(Messages.Configuration_None);
		}
		else
		{
			options = new ArrayList<String>();
			options.addAll(Arrays.asList(settingMaker.getScriptOptions()));
			List<String> tempOptions;
			if( (profile != null) && (profileLocation != null) && (commandOptions != null) )
			{
				SettingsMaker temp = new SettingsMaker(profileLocation,profile,Arrays.asList(commandOptions));
				tempOptions = Arrays.asList(temp.getScriptOptions());
				// A script list built for the current profile replaces the general one, and its
				// maker the old one, when they differ.
				if(!tempOptions.equals(options))
				{
					options = new ArrayList<String>(tempOptions);
					settingMaker = temp;
				}
			}
			// Sorting comes before inserting the none option, so that option is always first. For
			// example, {b, a} becomes {none, a, b}.
			Collections.sort(options);
			options.add(0, Messages.Configuration_None);
		}
		
		// setItems clears the current selection, so the items are set only when the list actually
		// changed.
		if(options.equals(Arrays.asList(scriptCombo.getItems())))
		{
			return;
		}
		scriptCombo.setItems(options.toArray(new String[options.size()]));
		scriptCombo.update();
	}
	
	/**
	 * Polls the workspace for any projects available
	 * 
	 * The combo is only updated when the available projects changed.
	 */
	protected void updateProjectOptions()
	{
		
		String[] temp = getProjectOptions();
		
		// Items are replaced only when the project list changed. Because that clears the
		// selection, the dependent widgets are disabled.
		if( (projectOptions == null) || (!Arrays.asList(temp).equals(Arrays.asList(projectOptions))))
		{
			projectOptions = temp;
			projectCombo.setItems(projectOptions);
			projectCombo.update();
			enableUI(false);
			profileCombo.setEnabled(false);
			projectCombo.update();
		}
	}
	
	/**
	 * Only accessible projects that hold a profiles folder are listed. With none, the single none
	 * option is returned.
	 */
	private String[] getProjectOptions()
	{
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		
		ArrayList<String> projectNames = new ArrayList<String>();
		for(IProject project : projects)
		{
			IFolder path = project.getFolder(Messages.General_DefaultProfileName);
			if(path.exists())
			{
				if(project.isAccessible())
				{
					projectNames.add(project.getName());
				}
			}
		}
		if(projectNames.isEmpty())
		{
			return new String[]{Messages.Configuration_None};
		}
		return projectNames.toArray(new String[projectNames.size()]);
	}

	protected void runSaveConfigurationDialog()
	{
		// Path selected by the user
		String selected = null;
		//Gets the current SWT display
		Display display = Display.getCurrent();
		//Creates a new shell using the display
		Shell shell = new Shell(display);
		// Creates a new file dialog using the newly created shell
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		// Sets the fd's title to the passed text
		fd.setText(Messages.Configuration_Save);
		fd.setFileName(Messages.Configuration_DefaultSaveFileName);
		/*
		 * Uses the parent directory of the profiles folder as the main directory
		 * of the file dialog, falling back to the workspace directory
		 */
		String temp = profileParentDirectory;
		if((temp == null) || (temp.equals(Messages.Configuration_None)))
		{
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			File workspaceDirectory = workspace.getRoot().getLocation().toFile();
			temp = workspaceDirectory.getPath();
		}
		fd.setFilterPath(temp);
		// Only show files with a certain name extension
		String[] filterExt = { Messages.General_VBSFileEnding, "." };
		fd.setFilterExtensions(filterExt);
		// fd.open() returns the path of the file selected by the user
		selected = fd.open();
		// Saves the configuration to the output of the file dialog; a cancelled dialog gives null
		if(selected != null)
		{
			saveScript(selected);
		}
		// The dialog has returned: only its parent shell is disposed
		shell.dispose();
	}
	
	private void saveScript(String location)
	{
		ToolConfiguration toSave = new ToolConfiguration(profile,storage,uclKeywords.getMap());
		boolean success =settingMaker.saveVBSScript(toSave, location);
		if(!success)
		{
			showMessage(Messages.Configuration_ErrorSaveFile, Messages.Configuration_ErrorMessageFileSaveFail);
		}
		
	}
	
	/**
	 * Loads the named script into the UCL keywords table and selects the
	 * command list it stores.
	 * The load script function is not called if no project has been selected
	 * 
	 * @param name Name of the script to search for
	 */
	protected void loadScript(String name)
	{
		ToolConfiguration loaded = settingMaker.getConfiguration(name);
		
		if(loaded == null)
		{
			showMessage(Messages.Configuration_Error,Messages.Configuration_ErrorMessageInvalidConfiguration + "\n" + name);
		}
		else
		{
			int i;
			Map<String,String> temp = loaded.getAllUclKeywords();
			ArrayList<Variable> templist = new ArrayList<Variable>();
			if(temp != null)
			{		
				for(Map.Entry<String, String> curr : temp.entrySet())
				{
					if(!curr.getKey().equals(""))
					{
						templist.add(new Variable(curr.getKey(),curr.getValue()));
					}
				}
				// Ten blank rows follow the loaded keywords, and fifteen are used when the script
				// has none.
				for(int k = 0; k < 10; k++)
				{
					templist.add(new Variable("",""));
				}
			}
			else
			{
				for(i = 0;i < 15;i++)
				{
					templist.add(new Variable("",""));
				}
			}
			uclKeywords.setList(templist);
			tviewer.setInput(uclKeywords);
			tviewer.refresh();
			// Updating the stored values for the most recently loaded script
			storage = loaded.getStorage();
			String[] options = commandCombo.getItems();
			//Sets the appropriate storage device as the active command combo option
			for(i = 0; i < options.length; i++)
			{
				if(options[i].equalsIgnoreCase(storage))
				{
					break;
				}
			}
			// If no command list matches the stored storage name, case ignored, the method returns
			// after the keywords and storage are already updated. The combo and device count are
			// then left unchanged.
			if(i >= options.length)
			{
				showMessage(Messages.Configuration_ErrorLoading,Messages.Configuration_ErrorMessageInvalidConfiguration + "\n" + storage + Messages.Configuration_ErrorMessageNotValidSelection);
				return;
			}

			commandCombo.select(i);
			updateCommandTable();
			
			//Setting the appropriate number of devices as the active combo selection option
			currentNumDevices = 1;
			comboNumDevices.select(currentNumDevices - 1);
			
			multiView = Multipanel.openMultipanelView();
			if(multiView == null)
			{
				showMessage(Messages.Configuration_ErrorMultipanelView,  Messages.Configuration_ErrorMessageMultipanelView);
			}
			else
			{
				multiView.updateSelection(currentNumDevices);
				enableUI(true);
			}
		}

	}
	
	/**
	 * Allows the use of all the combos and table of the configuration part.
	 * @param val True to enable, False to disable
	 */
	public void enableUI(boolean val)
	{
		if(scriptCombo != null)
			scriptCombo.setEnabled(val);
		
		if(comboNumDevices != null)
			comboNumDevices.setEnabled(val);
		
		if(commandCombo != null)
			commandCombo.setEnabled(val);
		
		if(consoleEnabled != null)
		{
			consoleEnabled.setEnabled(val);
		}
		
		if(tviewer != null)
		{
			tviewer.getTable().setEnabled(val);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#dispose()
	 */
	@Override
	public void dispose()
	{
		// The lib handle is destroyed only if one is still held, and the field is then cleared so
		// it is not destroyed twice.
		if(handle != null)
		{
			lib.destroyLibHandle(handle);
			handle = null;
		}
	}

	@Override
	public void setFocus() 
	{		
		//Do Nothing.
	}
	
	/**
	 * A new UCL file has been selected.<br><br>
	 *  
	 * Makes sure this new UCL file has a valid structure. If the structure is valid then 
	 * the new UCL file is accepted and all the unique settings used for editing the settings in
	 * the VBS scripts are updated.
	 * 
	 * @param xmlPath	Absolute path to the new ucl file
	 * @return			true if the UCL file was successfully updated with the one located in xmlPath
	 */
	public boolean updateConfigutationSettings(String xmlPath)
	{
		if(xmlPath == null)
		{
			return false;
		}
		// The command lists are replaced before parsing, so after a parse failure they stay empty.
		commandList = new ArrayList<CommandList>();
			
		currentUCL = new File(xmlPath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		Document doc = null;
		String error = null;
		
		try 
		{
			// External entities are not resolved while reading the UCL file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(currentUCL);
			doc.getDocumentElement().normalize();
		} 
		catch (ParserConfigurationException e) 
		{
			error = e.getMessage();
		} 
		catch (SAXException e) 
		{
			error = e.getMessage();
		} 
		catch (IOException e) 
		{
			error = e.getMessage();
		}
		catch (Exception e)
		{
			error = e.getMessage();
		}
		
		if(error != null)
		{
			showMessage(Messages.Configuration_ErrorUCLParsing, Messages.Configuration_ErrorMessageUCLFileInvalid + "\n" + error);
			return false;
		}
		
		NodeList nList = doc.getElementsByTagName(Messages.Configuration_UCLFileLIST);
		// getElementsByTagName yields only elements, so every slot of commandOptions receives a
		// list name.
		commandOptions = new String[nList.getLength()];
		for (int temp = 0; temp < nList.getLength(); temp++) 
		{
			Node nNode = nList.item(temp);
			
			if (nNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element eElement = (Element) nNode;
				CommandList l = new CommandList();
				l.setName(eElement.getAttribute("name"));
				l.setDescription(eElement.getAttribute("desc"));
				
				// CMD elements are collected from any depth below the list element. Attributes
				// that are missing read as empty strings.
				NodeList internalList = eElement.getElementsByTagName(Messages.Configuration_UCLFileCMD);
				
				for(int innerIndex = 0; innerIndex < internalList.getLength(); innerIndex++)
				{
					Node iNode = internalList.item(innerIndex);
					
					if (iNode.getNodeType() == Node.ELEMENT_NODE) 
					{
						// Elements containing information about the CMD element 
						Element iElement = (Element) iNode;
						// Adding a new entry in the command table representing this command
						l.addToList(iElement.getAttribute("state"), 
						iElement.getAttribute("type"), 
						iElement.getAttribute("body"), 
						iElement.getTextContent());
					}
				}
				commandList.add(l);
				commandOptions[temp] = eElement.getAttribute("name");
			}
		}
		// Setting the newly read names of the lists to the table
		commandCombo.setItems(commandOptions);
		// A newly accepted UCL file returns the state to INITIAL and rebuilds the settings maker
		// with the new list names.
		state = STATES.INITIAL;
		// Creating a new script settings object
		settingMaker = new SettingsMaker(profileLocation,profile,Arrays.asList(commandOptions));
		// Updating the list of available scripts
		updateScriptOptions();
		return true;
	}
	
	public void updateProfileOptions() 
	{
		File file = new File(profileLocation);
		String[] names = file.list();
		ArrayList<String> options = new ArrayList<String>();
		// File.list gives null when the location is not a readable directory. Only subdirectories
		// count as profiles, so a folder holding only files yields an empty list.
		if((names == null) || (names.length == 0))
		{
			options.add(Messages.Configuration_None);
		}
		else
		{
			for(String name : names)
			{
				if(new File(profileLocation + File.separator + name).isDirectory())
				{
					options.add(name);
				}
			}
		}
		List<String> currentOptions = Arrays.asList(profileOptions);
		if(currentOptions.equals(options))
		{
			return;
		}
		profileOptions = options.toArray(new String[options.size()]);
		profileCombo.setItems(profileOptions);
		profileCombo.update();
	}

	protected void updateCommandTable() 
	{
		// Lists are matched by name. If names repeat, the last match becomes the table input.
		for (CommandList l : commandList) 
		{
			if (commandCombo.getText().equals(l.getName())) 
			{
				storage = l.getName();
				commandTableViewer.setLabelProvider(new TableLabelProvider());
				commandTableViewer.setContentProvider(new TableContentProvider());
				commandTableViewer.setInput(l);
			}
		}
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 * 					Lib Operations 
	 *-----------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Initialize or Resets the instance of MfgToolLib, loading the UCL information and the command list
	 * to execute as well as all the needed UCL keywords variables
	 * 
	 * @return	Empty String when done correctly or any error message if something went amiss 
	 */
	protected String initializeOperation()
	{
		// Each array has one entry per selected device, and -1 marks a slot not yet tied to a port
		// or operation. singlePhaseCommands always has exactly one entry.
		portNumbers = new int[currentNumDevices];
		phaseCommands = new int[currentNumDevices];
		operationID = new long[currentNumDevices];
		singlePhaseCommands = new int[1];
		for(int i = 0; i < portNumbers.length;i++)
		{
			portNumbers[i] = -1;
			operationID[i] = -1;
			phaseCommands[i] = -1;
		}
		
		try
		{
			// The handle must be created before its profile path, profile, list and board count
			// are set, and all of these come before lib.initializeOperation below.
			lib = MfgToolLib.getInstance();
			lib.registerJNIObjects();
			// A handle kept after a UCL parse failure is destroyed before it is replaced
			if(handle != null)
			{
				lib.destroyLibHandle(handle);
			}
			handle = lib.createLibHandle();
			lib.setProfilePath(handle, profileParentDirectory);
			lib.setProfileName(handle, profile);
			lib.setListName(handle, storage);
			lib.setMaxBoardNumber(handle, currentNumDevices);
			//Loading any additional UCL keywords obtained in the settings window
			ArrayList<Variable> temp = uclKeywords.getList();
			for(Variable curr : temp)
			{
				// Rows with an empty name are the blank rows added for editing and are not sent to
				// the lib.
				if(!curr.getName().equals(""))
				{
					lib.setUCLKeyword(curr.getName(), curr.getValue());
				}
				
			}
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 					Initialize Phase 
		 *-----------------------------------------------------------------------------------------------------------------------*/
		
		try
		{
			lib.initializeOperation(handle);
		}
		catch(Exception e)
		{
			// An exception whose message contains "4" is reported as the UCL parse failure, and
			// any other exception from the lib's initialize step as the failure it is.
			if((e.getMessage() != null) && e.getMessage().contains("4"))
			{
				return Messages.Configuration_ErrorMessageUCLParseFail;
			}
			return e.toString();
		}

		multiView = Multipanel.openMultipanelView();
		if(multiView == null)
		{
			return Messages.Configuration_ErrorMultipanelView + Messages.Configuration_ErrorMessageMultipanelView;
		}
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * 					Obtaining Information from the Lib and Registering Operation-Wide Callback Functions 
		 *-----------------------------------------------------------------------------------------------------------------------*/
		try
		{
			opInfoArray = lib.getOperationInformation(handle);
			phaseInfoArray = lib.getPhaseInformation(handle);
			// The command total is taken from the last phase only. For phases of 3, 7 and 12
			// commands it is 12. An empty phase array throws here, and the message is returned
			// below.
			totalCommandNumber = phaseInfoArray[phaseInfoArray.length - 1].getPhaseCommandNumbers();
			
			// Both callbacks get the same portNumbers and operationID arrays that printOpInfo fills
			// next.
			lib.registerCallback(handle, MfgToolLib.CALLBACK_TYPE_DEVICE_CHANGE_NOTIFIER, new DeviceChangeNotifier(portNumbers,operationID,multiView));
			lib.registerCallback(handle, MfgToolLib.CALLBACK_TYPE_PROGRESS_UPDATER, new ProgressUpdater(operationID,totalCommandNumber,multiView,this));
			
			//Updating the number of ports connected and creating the port-part tab relationship table
			printOpInfo(opInfoArray);
			
			singlePhaseCommands[0] = lib.getTotalCommandNumbers(handle);
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
		
		return "";
	}

	/**
	 * Starts all the operations represented by Handle
	 * 
	 * @return	Empty String when done correctly or any error message if something went amiss 
	 */
	protected String startOperation()
	{
		try 
		{
			// Operation information is read again before starting, so ports that appeared since
			// initialization get slots. The first failing start ends the loop, and later
			// operations are not started.
			opInfoArray = lib.getOperationInformation(handle);
			
			printOpInfo(opInfoArray);

			for(OperationInformation current : opInfoArray)
			{
				lib.startOperation(handle, current.getOperationID());
			}
		}
		catch (Exception e) 
		{
			return e.getMessage();
		}

		return "";
	}
	
	/**
	 * Stops the current operation
	 * 
	 * @return	Empty String when done correctly or any error message if something went amiss 
	 */
	protected String stopOperation()
	{
		// Requires opInfoArray from initializeOperation. The first failing stop returns at once,
		// and later operations are not stopped.
		for(OperationInformation current : opInfoArray)
		{
			try 
			{
				lib.stopOperation(handle, current.getOperationID());
			}
			catch (Exception e) 
			{
				e.getMessage().contains("25");
				return Messages.Configuration_ErrorMessageOperationCompromised;
			}
		}
		return "";
	}
	
	/**
	 * Unitializes the Lib and deregisters all callback functions at the end of the operation
	 * 
	 * @return	Empty String when done correctly or any error message if something went amiss
	 */
	protected String unitializeOperation()
	{
		try 
		{
			// Callbacks are removed before the handle is uninitialized or destroyed.
			lib.unregisterCallback(handle, MfgToolLib.CALLBACK_TYPE_DEVICE_CHANGE_NOTIFIER);
			lib.unregisterCallback(handle, MfgToolLib.CALLBACK_TYPE_PROGRESS_UPDATER);
			// On systems whose os.name contains "nux", the lib's uninitialize calls are skipped
			// and the method returns right after destroying and clearing the handle.
			if(System.getProperty("os.name").contains("nux"))
			{
				lib.destroyLibHandle(handle);
				handle = null;
				return "";
			}
			else
			{
				lib.uninitializeOperation(handle);
				lib.uninitialize();
			}
			lib.destroyLibHandle(handle);
			handle = null;
			return "";
		} 
		catch (Exception e) 
		{
			return  e.getMessage();
		}
	}
	
	public void setOperationAsFinished()
	{
		// The Finish label routes the next click of the start button to the finish branch.
		startButton.setText(Configuration.FINISH_OPERATION);
		startButton.setEnabled(true);
		state = STATES.FINISHED_OP;
	}
	
	public void setOperationAsRunning()
	{
		// A command that ends after Pause was pressed leaves the operation paused
		if(state == STATES.PAUSED_OP)
		{
			return;
		}
		// The Pause label routes the next click of the start button to the pause branch.
		startButton.setText(Configuration.PAUSE_OPERATION);
		startButton.setEnabled(true);
		state = STATES.RUNNING_OP;
	}
	
	/**
	 * Maps each operation to a device slot in portNumbers. A slot whose port already equals the
	 * operation's port is reused. Otherwise the first slot holding -1 or 0 counts as free, is
	 * claimed, and gets the operation ID. If neither exists, slotIndex stays -1. For example, with
	 * portNumbers {-1,-1} and operations on ports 3 and 5, the arrays become {3,5}, and a later
	 * call with the same operations only finds the matches.
	 */
	private void printOpInfo(final OperationInformation[] opInfoArray)
	{
		for(int i = 0; i < opInfoArray.length;i++)
		{
			int slotIndex = -1;
			for(int n = 0; n < portNumbers.length; n++)
			{
				if(opInfoArray[i].getPortIndex() == portNumbers[n])
				{
					slotIndex = n;
					break;
				}
				else
				{			
					if( (portNumbers[n] == -1) || (portNumbers[n] == 0))
					{
						slotIndex = n;	
						portNumbers[n] = opInfoArray[i].getPortIndex();
						operationID[n] = opInfoArray[i].getOperationID();
						// A status entry is added only when a slot is first claimed, so repeated
						// calls for the same operation do not reset its flag to false.
						statusID.put(opInfoArray[i].getOperationID(), false);
						break;
					}
				}
			}
			
			final int opCount = i;
			final int slot = slotIndex;
			final OperationInformation[] opInfo = opInfoArray;
			
			// Widget updates are queued to the display thread, so the loop state is copied into
			// final locals for the Runnable to use.
			Display.getDefault().asyncExec(new Runnable() 
			{	
				@Override
				public void run() 
				{
					if(opInfo[opCount].isConnected())
					{
						multiView = Multipanel.openMultipanelView();
						if(multiView == null)
						{
							showMessage(Messages.Configuration_ErrorMultipanelView, Messages.Configuration_ErrorMessageMultipanelView);
						}
						else
						{
							// The section title shows the lib's port index, not the slot.
							DeviceSection deviceSection = multiView.getDeviceSection(slot);
							deviceSection.setlblDeviceConnected(opInfo[opCount].getDeviceDesc());
							deviceSection.lblDeviceConnected.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
							deviceSection.lblDeviceConnected.redraw();
							deviceSection.setSectionTitle(Messages.Multipanel_Port + " " + opInfo[opCount].getPortIndex());
						}
					}
				}
			});
		}
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *					End of Lib Operations
	 *-----------------------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Checks whether the selections in the configuration view make sense given certain preferences
	 * This selection includes the Project Folder, the Profile, the Script, the Command, and the
	 * Number of Devices
	 * 
	 * @return	Empty String when done correctly or any error message if something went amiss
	 */
	public String validateConfig()
	{
		if(projectCombo.getSelectionIndex() == -1)
		{
			return Messages.Configuration_SelectProject;
		}
		if(profileCombo.getSelectionIndex() == -1)
		{
			return Messages.Configuration_SelectProfile;
		}
		if(scriptCombo.getSelectionIndex() == -1)
		{
			return Messages.Configuration_SelectScript;
		}
		if(commandCombo.getSelectionIndex() == -1)
		{
			return Messages.Configuration_SelectCommandList;
		}
		if(comboNumDevices.getSelectionIndex() == -1)
		{
			return Messages.Configuration_SelectNumberDevices;
		}
		return "";
	}
	
	/**
	 * Resets the values of the buttons and combos
	 */
	public void resetUI()
	{
		multiView = (Multipanel) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(Multipanel.VIEW_ID);
		multiView.resetUI();
	}	
	
	/**
	 * Shows a dialog box containing an error message and a title with it 
	 * 
	 * @param 	title 	Title of the dialog
	 * @param 	msg		Message inside the dialog
	 */
	protected void showMessage(String title, String msg)
	{
		// The dialog is modal. open() returns only after the user closes it.
		// The view's own shell: on GTK the display may have no active shell while a combo's list
		// closes
		MessageBox dialog = new MessageBox(getSite().getShell(),SWT.ICON_ERROR | SWT.OK);
		dialog.setText(title);
		dialog.setMessage(msg);
		dialog.open();
	}
	
	// Editing support for the value column of the UCL keywords table inside the settings window
	private class ConfigurationSettingValueEditingSupport extends EditingSupport 
	{
		private ColumnViewer myViewer;
		private CellEditor myCellEditor;
		
		public ConfigurationSettingValueEditingSupport(TableViewer viewer)
		{
			super(viewer);
			myViewer = viewer;
			myCellEditor = new TextCellEditor(viewer.getTable());
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			return myCellEditor;
		}
	
		@Override
		protected boolean canEdit(Object element) 
		{
			return true;
		}
	
		@Override
		protected Object getValue(Object element) 
		{
			return ((Variable) element).getValue();
		}
	
		@Override
		protected void setValue(Object element, Object value) 
		{
			((Variable) element).setValue((String) value);
			// The row is refreshed so the edited value shows at once.
			getViewer().update(element, null);
		}
		
		public ColumnViewer getViewer() 
		{
			return myViewer;
		}	
	}
	
	private class ConfigurationSettingVariableEditingSupport extends EditingSupport 
	{
		private ColumnViewer myViewer;
		private CellEditor myCellEditor;
		
		public ConfigurationSettingVariableEditingSupport(TableViewer viewer)
		{
			super(viewer);
			myViewer = viewer;
			myCellEditor = new TextCellEditor(viewer.getTable());
		}
		
		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			return myCellEditor;
		}
	
		@Override
		protected boolean canEdit(Object element) 
		{
			return true;
		}
	
		@Override
		protected Object getValue(Object element) 
		{
			return ((Variable) element).getName();
		}
	
		@Override
		protected void setValue(Object element, Object value) 
		{
			((Variable) element).setName((String) value);
			// The row is refreshed so the edited name shows at once.
			getViewer().update(element, null);
		}
		
		public ColumnViewer getViewer() 
		{
			return myViewer;
		}
		
	}
	
	private class Variable
	{
		private String name;
		private String value;
		
		public Variable(String variable, String value)
		{
			this.name = variable;
			this.value = value;
		}
		
		public void setName(String variable)
		{
			this.name = variable;
		}
		
		public void setValue(String value)
		{
			this.value = value;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getValue()
		{
			return value;
		}
		
		/**
		 * Rows are equal only when both name and value match exactly.
		 */
		public boolean isEqual(Variable that)
		{
			if(this.getName().equals(that.getName()))
			{
				if(this.getValue().equals(that.getValue()))
				{
					return true;
				}
			}
			return false;
		}
		
		public boolean hasSameVariable(String name)
		{
			if(this.getName().equals(name))
			{
				return true;
			}
			return false;
		}
	}
	
	private class VariableList
	{
		ArrayList<Variable> list;
		
		public VariableList()
		{
			list = new ArrayList<Variable>();
		}
		
		public ArrayList<Variable> getList()
		{
			return list;
		}
		
		public void setList(ArrayList<Variable> list)
		{
			this.list = list;
		}
		
		/**
		 * Returns the value of the first row with this name, or null when none has it.
		 */
		public String getValue(String name)
		{
			for(Variable curr : list)
			{
				if(curr.hasSameVariable(name))
				{
					return curr.getValue();	
				}
			}
			return null;
		}
		
		/**
		 * Only the first row with this name is changed. Returns false when no row has it.
		 */
		public boolean setValue(String variable, String value)
		{
			for(Variable curr : list)
			{
				if(curr.hasSameVariable(variable))
				{
					curr.setValue(value);
					return true;
				}
			}
			return false;
		}
		
		public boolean contains(String name)
		{
			for(Variable curr : list)
			{
				if(curr.hasSameVariable(name))
				{
					return true;	
				}
			}
			return false;
		}
		
		public void add(String variable, String value)
		{
			Variable temp  = new Variable(variable, value);
			list.add(temp);
		}
		
		/**
		 * Later rows overwrite earlier rows with the same name, so all blank rows collapse into
		 * one entry under the empty key.
		 */
		public Map<String,String> getMap()
		{
			Map<String,String> retval = new HashMap<String,String>();
			for(Variable var : list)
			{
				retval.put(var.getName(), var.getValue());
			}
			return retval;
		}
	}
	
	/** 
	 * Label Provider class for command table. Provides the labels 
	 * from an object of type Command (single row of command),
	 * used to generate each column.
	 *
	 */
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider 
	{
		/**
		 * Generates a single string that will be displayed
		 * in the cell.
		 * <p>
		 * Column 0 is Type of data transfer.
		 * <p>
		 * Column 1 is CMD value (as string).
		 * <p>
		 * Column 2 is the Value of the command
		 * <p>
		 * @param element Command object, single row in command list.
		 * @param columnIndex Column index to retrieve data for.
		 * @return String to be rendered.
		 */
		public String getColumnText(Object element, int columnIndex) 
		{
			Command c = (Command) element;
			String result = "";
			switch (columnIndex) 
			{
				case 0:
					result = c.getType();
					break;
				case 1:
					result = c.getCMD();
					break;
				case 2:
					result = c.getValue();
					break;
				default:
					result = "";
			}
			return result;
		}
		
		public Image getColumnImage(Object element, int columnIndex) 
		{
			return null;
		}
	}
	
	private class CTableLabelProvider extends LabelProvider implements ITableLabelProvider 
	{
		public String getColumnText(Object element, int columnIndex)
		{
			String result = "";
			switch (columnIndex) 
			{
				case 0:
					result = ((Variable)element).getName();
					break;
				case 1:
					result = ((Variable)element).getValue();
					break;
				default:
					result = "";
			}
			return result;
		}
		
		public Image getColumnImage(Object element, int columnIndex) 
		{
			return null;
		}
	}
	
	/**
	 * UCL keywords table content provider, converts objects of VariableList
	 * into object arrays.
	 * 
	 *
	 */
	private static class CTableContentProvider implements IStructuredContentProvider
	{
		
		public Object[] getElements(Object inputElement) 
		{
			// The input must be a VariableList. Its rows are shown in list order.
			VariableList w = (VariableList)inputElement;
			return w.getList().toArray();
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/**
	 * Command table content provider, converts objects of CommandList
	 * into object arrays.
	 * 
	 *
	 */
	private static class TableContentProvider implements IStructuredContentProvider 
	{

		public Object[] getElements(Object inputElement) {
			// The input must be a CommandList. Each entry is one row of the command table.
			CommandList w = (CommandList)inputElement;
			return w.getList().toArray();
		
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	
	}
	
	public int getTotalCommandNumber() 
	{
		return totalCommandNumber;
	}
	
	public interface IErrorMessageReporter
	{
		public void reportError(String message, boolean isFatal);
	}
}
