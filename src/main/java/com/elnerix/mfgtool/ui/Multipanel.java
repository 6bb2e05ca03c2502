/*
 * Eclipse view that puts a status column next to a row of DeviceSection panels, all inside a
 * scrolled composite. The status column shows counts of successful and failed operations, a
 * failure rate, and a serial-port picker with an open/close button. createPartControl builds
 * everything once; updateSelection rebuilds the panels for a new device count, and resetUI and the
 * setters refresh counters and panels. Ports opened through the picker are kept in serialPorts,
 * each paired with a console from showSerialCommConsole, and are closed again by the button, by
 * enabledConsole or by dispose. Callers reach the view through openMultipanelView, which reuses an
 * open instance.
 */
package com.elnerix.mfgtool.ui;

import com.elnerix.mfgtool.Messages;
import com.elnerix.mfgtool.TwoWaySerialComm;
import com.elnerix.mfgtool.mfgtoollib.MfgToolLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.part.ViewPart;

public class Multipanel extends ViewPart {
	public Multipanel() { }
 	public static final String VIEW_ID = "com.elnerix.mfgtool.ui.multipanel"; //$NON-NLS-1$

	/**
	 * Starts at the most devices supported. updateSelection replaces it.
	 */
	private int numDev = MfgToolLib.MAX_DEVICES;
	/**
	 * Parent of every DeviceSection; updateSelection lays it out again after replacing the panels.
	 */
	private Composite panels;
	/**
	 * Current panels; resetUI, setDeviceSectionsEnabled and getDeviceSection all loop or check
	 * against its length.
	 */
	private DeviceSection sections[];
	/**
	 * Last port list shown in the combo, compared on each mouse press to detect added or removed
	 * ports.
	 */
	private String[] portNames;
 	private Composite portComposite;	
 	private Composite composite_status_information;
 	private Group grpStatusinformation;
 	private Label portLabel;	 
 	private Label successfulOps;
 	private Label failedOps;
 	private Label failureRate;

	// Hold list of open serial port shells.	
	private List<TwoWaySerialComm> serialPorts;
	
	/**
	 * Builds the widgets in order: scrolled composite, two-column outer composite, status group
	 * with counters and port controls, then the panel row. The resize listener and the two enable
	 * calls come last because they use widgets and the port list created above.
	 */
	@Override
	public void createPartControl(Composite parent) {

 		// Scrollbars appear when the client area is smaller than the minimum size kept current by
 		// the resize listener below.
 		ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL
 				| SWT.H_SCROLL | SWT.BORDER);
 		sc.setLayout(new FillLayout());
 		sc.setExpandHorizontal(true);
 		sc.setExpandVertical(true);

 		final Composite outerComposite = new Composite(sc, SWT.NONE);
 		outerComposite.setLayout(new GridLayout(2, false));
 		
 		// Initialize serial port list for this UI.
 		serialPorts = new ArrayList<TwoWaySerialComm>();
		
		composite_status_information = new Composite(outerComposite, SWT.NONE);
		composite_status_information.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		RowLayout rl_composite_status_information = new RowLayout(SWT.VERTICAL);
		rl_composite_status_information.fill = true;
		rl_composite_status_information.wrap = false;
		rl_composite_status_information.center = true;
		composite_status_information.setLayout(rl_composite_status_information);

		grpStatusinformation = new Group(composite_status_information, SWT.NONE);
		grpStatusinformation.setText(Messages.Multipanel_StatusInformation);
		grpStatusinformation.setLayout(new GridLayout(2, true));

		Label lblSuccessfulOperation = new Label(grpStatusinformation, SWT.NONE);
		lblSuccessfulOperation.setText(Messages.Multipanel_SuccessfulOperations);

		successfulOps = new Label(grpStatusinformation, SWT.NONE);
		// Trailing spaces give the label room for larger numbers set later without a new layout.
		successfulOps.setText("0            "); //$NON-NLS-1$

		Label lblFailedOperations = new Label(grpStatusinformation, SWT.NONE);
		lblFailedOperations.setText(Messages.Multipanel_FailedOperations);

		failedOps = new Label(grpStatusinformation, SWT.NONE);
		failedOps.setText("0            "); //$NON-NLS-1$

		Label lblFailureRate = new Label(grpStatusinformation, SWT.NONE);
		lblFailureRate.setText(Messages.Multipanel_FailureRate);

		failureRate = new Label(grpStatusinformation, SWT.NONE);
		failureRate.setText("0 %          "); //$NON-NLS-1$

		portLabel = new Label(grpStatusinformation, SWT.NONE);
		portLabel.setText(Messages.Multipanel_SerialPort);

		portComposite = new Composite(grpStatusinformation, SWT.NONE);
		RowLayout portLayout = new RowLayout(SWT.HORIZONTAL);
		portLayout.fill = true;
		portLayout.wrap = true;
		portLayout.center = true;
		portComposite.setLayout(portLayout);
		// Initial port list; the combo's mouse listener re-reads it.
		portNames = TwoWaySerialComm.listSerialPorts();
		
		final ComboViewer portViewerCombo = new ComboViewer(portComposite);
		portViewerCombo.setContentProvider(ArrayContentProvider.getInstance());
		portViewerCombo.setInput(portNames);
		final Button portButton = new Button(portComposite, SWT.NONE);
		portButton.setText(Messages.Multipanel_OpenPort);
		// Hidden until a port is selected.
		portButton.setVisible(false);
		
		portViewerCombo.getCombo().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Re-reads the ports on each press and resets the combo input only when the list
				// differs, so an unchanged list is left alone.
				String[] temp = TwoWaySerialComm.listSerialPorts();
				if (!Arrays.asList(temp).equals(Arrays.asList(portNames))) {
					portNames = temp;
					portViewerCombo.setInput(portNames);
					portViewerCombo.refresh();
				}
				// With no ports there is nothing to open or close, so the button is hidden.
				if (portNames.length == 0) 
					portButton.setVisible(false);
			}
		});
		
		portViewerCombo
			.addSelectionChangedListener(new ISelectionChangedListener() {
				// An empty or missing selection hides the button; otherwise the button is shown
				// and its label is chosen from what TwoWaySerialComm.isOpen reports for that port.
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					String portName = (String) selection.getFirstElement();
					if (portName == null || portName.isEmpty()) {
						portButton.setVisible(false);
					} else {
						portButton.setVisible(true);
						if (TwoWaySerialComm.isOpen(portName))
							portButton.setText(Messages.Multipanel_OpenPort);
						else
							portButton.setText(Messages.Multipanel_ClosePort);
					}
				}
		});
		
		portButton.addSelectionListener(new SelectionAdapter() {
			// The button's current label decides the action: any label other than the open label
			// closes the selected port, otherwise a new console is opened for it.
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection selection = (IStructuredSelection) portViewerCombo
						.getSelection();
				String portName = (String) selection.getFirstElement();
				if (!portButton.getText().equals(Messages.Multipanel_OpenPort)) {
					// need to close the port
					TwoWaySerialComm temp = null;
					// Only the first tracked port with a matching name is closed and removed from
					// the list.
					for (TwoWaySerialComm port : serialPorts) {
						// Closes the tracked port whose name is the selection.
						if (port.getName().equals(portName))
						{
							temp = port;
							break;
						}
					}
					// If no tracked port matches, nothing is closed, but the label still returns
					// to the open text.
					if (temp != null) {
						temp.closePort();
						serialPorts.remove(temp);
					}
					portButton.setText(Messages.Multipanel_OpenPort);
				} else {
					// A null result means the console could not be created and an error dialog was
					// already shown, so the list and label stay as they were.
					TwoWaySerialComm temp = showSerialCommConsole(portName);
					if (temp == null) return;
					else {
						serialPorts.add(temp);
						portButton.setText(Messages.Multipanel_ClosePort);
					}
				}
			}
		});

 		// Create a panel for each possible device
 		panels = new Composite(outerComposite, SWT.NONE);
 		panels.setLayout(new RowLayout(SWT.HORIZONTAL));
 		panels.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

 		// On first build numDev holds MAX_DEVICES, so four panels are created until
 		// updateSelection sets another count.
 		sections = new DeviceSection[numDev];
 		for (int i = 0; i < numDev; i++) {
 			sections[i] = new DeviceSection(panels);
 		}

 		sc.setContent(outerComposite);

 		// Add scroll bar listener
 		sc.addControlListener(new ControlAdapter() {
 			@Override
 			public void controlResized(ControlEvent e) {
 				// Recomputes the minimum size for the current client width on each resize, so the
 				// scrolled area follows how tall the content becomes at that width.
 				Rectangle r = sc.getClientArea();
 				sc.setMinSize(outerComposite.computeSize(r.width, SWT.DEFAULT));
 			}
 		});

 		// Console is enabled by default
		enabledConsole(true);

		// Initially disable sections
		setDeviceSectionsEnabled(false);
	}

	/**
	 * Disposes every existing panel before creating newNumDev fresh ones, so any text, progress or
	 * title on the old panels is lost. A count of 0 leaves the row empty; a negative count throws
	 * when the array is allocated, after the old panels are already disposed.
	 */
	protected void updateSelection(int newNumDev) {
		numDev = newNumDev;
		for (int i = 0; i < sections.length; i++) {
			sections[i].dispose();
		}
		sections = new DeviceSection[numDev];
		for (int i = 0; i < numDev; i++) {
			sections[i] = new DeviceSection(panels);
		}
		
		// Lays out the panel row again so the new panels are sized and shown.
		panels.layout(true);
		
		// Disable sections now that they have been created
		setDeviceSectionsEnabled(false);
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Creates a TwoWaySerialComm and asks it for a console for the named port. If none is
	 * returned, an error dialog names the port and the method returns null. Otherwise the Eclipse
	 * console view is opened, the console is displayed in it, and the object is returned for the
	 * caller to track.
	 */
	protected TwoWaySerialComm showSerialCommConsole(String name) {
		TwoWaySerialComm retval = new TwoWaySerialComm();
		IConsole console = retval.initConsole(name);
		if (console == null)
		{
			MessageBox dialog =	new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			dialog.setText(Messages.Multipanel_ErrorOpenConosle); 
		    dialog.setMessage(Messages.Multipanel_ErrorMessageCouldNotOpen + name + "."); 
		    dialog.open();
		    return null;
		}

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		String id = "org.eclipse.ui.console.ConsoleView"; //$NON-NLS-1$
		IConsoleView view = null;
		try {
			// If the view cannot be opened, the trace is printed and the port object is still
			// returned.
			view = (IConsoleView) page.showView(id);
			view.display(console);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Always shows or hides the port label and controls. When ports are tracked, both branches
	 * clear the list and close every port through TwoWaySerialComm.closeAll; showing again also
	 * starts a new empty list and re-reads the port names. With no tracked ports it returns right
	 * after the visibility change.
	 */
	public void enabledConsole(boolean val) {
		portComposite.setVisible(val);
		portLabel.setVisible(val);
		
		if (serialPorts.size() == 0)
			return;

		if (val == false) {
			serialPorts.clear();
			TwoWaySerialComm.closeAll();
		}
		else {
			serialPorts.clear();
			TwoWaySerialComm.closeAll();
			serialPorts = new ArrayList<TwoWaySerialComm>();
			portNames = TwoWaySerialComm.listSerialPorts();
		}
		portComposite.redraw();
		
	}
	
	/**
	 * Closes all serial ports when the view is disposed; any exception is printed, so disposal
	 * still finishes.
	 */
	@Override
	public void dispose() {
		
		try {
			TwoWaySerialComm.closeAll();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the view from the active page if it is already open, otherwise opens it and brings
	 * it to the front. If opening fails, the error is logged and null is returned.
	 */
	public static Multipanel openMultipanelView()
	{
		//Get a panel if it's open
    	Multipanel retval = (Multipanel)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(Multipanel.VIEW_ID);
    	if (retval == null) {
    		try {
    			retval = (Multipanel)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(Multipanel.VIEW_ID);
    			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().bringToTop(retval);
    		} catch (PartInitException e) {
        		Logger logger = Logger.getAnonymousLogger();
    			logger.log(Level.SEVERE, Messages.Configuration_ErrorMessageMultipanelView, e);
    			e.printStackTrace();
    		}
    	}
    	return retval;
	}

    // Resets the displayed panel data.
    public void resetUI()
    {
    	// Counters go back to zero and each panel's text, progress, connection and drive labels
    	// are cleared; then all panels are disabled until a caller enables them again.
    	successfulOps.setText("0"); //$NON-NLS-1$
    	failedOps.setText("0");  //$NON-NLS-1$
    	failureRate.setText("0 %"); //$NON-NLS-1$

    	for (int i = 0; i < sections.length; i++)
    	{
    		sections[i].text.setText(""); //$NON-NLS-1$
    		sections[i].text.redraw();  		
    		sections[i].progressBar.setSelection(0); 
    		sections[i].progressBar.redraw();
    		sections[i].text.setText(""); //$NON-NLS-1$
    		sections[i].text.redraw();
    		sections[i].setlblDeviceConnected(""); //$NON-NLS-1$
    		sections[i].lblDriveLetter.setText(""); //$NON-NLS-1$
    		sections[i].text.setText(""); //$NON-NLS-1$
    	}

   		setDeviceSectionsEnabled(false);    	
    }

    /**
     * Applies the state to each panel; rebuilds and resets call it with false so new or cleared
     * panels start disabled.
     */
    public void setDeviceSectionsEnabled(boolean enabled)
    {    	
       	for (int i = 0; i < sections.length; i++)
       	{
       		sections[i].setEnabled(enabled);
       	}    	
    }
    
    public void setSuccesfulOps(int number)
    {
    	successfulOps.setText(Integer.toString(number)); 
    }
    
    public void setFailedOps(int number)
    {
    	failedOps.setText(Integer.toString(number));    	
    }

    /**
     * The rate is shown as given with a percent sign added, for example 25 becomes "25%"; nothing
     * is calculated here.
     */
    public void setFailureRate(int rate)
    {
    	failureRate.setText(Integer.toString(rate) + "%"); //$NON-NLS-1$
    }
    
    /**
     * Indexes outside the array, including negative ones, return null instead of throwing, so
     * callers must check the result.
     */
    public DeviceSection getDeviceSection(int index)
    {
    	if (index >= sections.length || index < 0)
    	{
    		return null;
    	}
    	
    	return sections[index];
    }
}
