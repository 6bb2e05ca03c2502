package com.elnerix.mfgtool;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Connects one Eclipse console to one serial port. Console input goes to the port on its own
 * thread, and port data is written into the console by an event listener.
 */
public class TwoWaySerialComm {
	private IOConsole console = null;
	protected IOConsoleOutputStream out = null;
	private SerialPort serialPort = null;
	
	private static final int BAUD_RATE = 115200;
	
	/**
	 * This map is shared by all instances, so closeAll can close every port opened in this
	 * program.
	 */
	private static Hashtable<IOConsole, SerialPort> openPorts = new Hashtable<IOConsole, SerialPort>();
	
	static {
		// Attempt to load the native code which is used
		// by this utility
		try {
			// A load failure is only printed. Later gnu.io calls may then fail.
			System.loadLibrary("rxtxSerial");
		} catch(UnsatisfiedLinkError e) {
			System.err.println(Messages.General_NativeCodeLibLoadFail + e);
			// TODO Once a method of recognizing exceptions
			// which must be thrown is found, place
			// a throw statement here so that operation of the
			// class is not attempted without the needed native code
		}
	}
	
	/**
	 * The name serves as both the console title and the port name. Returns null for a null name or
	 * when connecting throws.
	 */
	public synchronized IOConsole initConsole(String name) {
		if(name == null) {
			return null;
		}
		
		// Initialize this Object's purpose
		console = openConsole(name);
		out = console.newOutputStream();
		
		try {
			// Attempt to establish a serial console on the passed COM Port
			connect(name);
			// The connection succeeded, return the instance's newly assigned console
			return console;
		} catch (Exception e) {
			// Window not fully initialized, but
			// successfully shut down so that resources
			// are not locked and a user can retry
			// using the same COM Port
			disconnect();
			// Remove the IOConsole so that the user
			// is not left with a window that doesn't
			// use the COM Port it is titled as using
			ConsolePlugin plugin = ConsolePlugin.getDefault();
			IConsoleManager conMan = plugin.getConsoleManager();
			// The console is removed so that a retry with the same port starts with a fresh
			// window.
			conMan.removeConsoles(new IConsole[] {console});
			
			return null;
		}
	}
	
	private IOConsole openConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		// Check to see if the console is already open and reuse it if possible
		for(int i=0; i<existing.length;i++) {
			// An existing console with the same title is reused. It must be an IOConsole, or the
			// cast throws.
			if(name.equals(existing[i].getName()))
				return (IOConsole) existing[i];
		}
		
		// Create a new console
		IOConsole newConsole = new IOConsole(name, null);
		conMan.addConsoles(new IConsole[] {newConsole});
		
		return newConsole;
	}
	
	/**
	 * This method lists all available serial ports on the current system.
	 */
	public static String[] listSerialPorts() {
		@SuppressWarnings("rawtypes")
		// Gather port identifier
		Enumeration ports = CommPortIdentifier.getPortIdentifiers();
		
		ArrayList<String> portList = new ArrayList<String>();
		
		// Record all serial ports found
		while(ports.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			
			// Check if the port is a serial port, if so record it
			if(port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				// Only serial ports are listed. Other port types are skipped.
				portList.add(port.getName());
			}
		}
		
		// Return the list obtained
		return portList.toArray(new String[0]);
	}
	
	public static boolean isOpen(String name) {
		/**
		 * Checks to see if the provided COM Port is free to be opened
		 * @param name - String containing the COM Port
		 * @return true if the COM Port exists and is not owned, false otherwise
		 */
		CommPortIdentifier portIdentifier;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(name);
		} catch (NoSuchPortException e) {
			// This shouldn't be an issue, as the 
			// GUI should only send a COM Port for
			// testing that exists.
			// However, if it was the case, this should
			// be handled in some way
			Logger logger = Logger.getAnonymousLogger();
			logger.log(Level.SEVERE, Messages.Configuration_ErrorMessageMultipanelView, e);
			// An unknown port name counts as not free and is logged.
			return false;
		}
		
		// Check to see if the COM port is currently owned, if so
		// then another window must be open with the COM Port
		if(portIdentifier.isCurrentlyOwned()) {
			// Ownership by any program, including this one, counts as in use.
			return false;
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void connect(String portName) throws Exception {
		/**
		 * Creates an object which compares the ports on the
		 * device to portName parameter.
		 * 
		 * Starts a console connection to the port if the
		 * port is found and not in use (based on the UI Could require user input)
		 */
		
		// Used to obtain an ID for the port in question
		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		
		// When the port is owned, serialPort stays null and no exception is thrown, so initConsole
		// still returns the console.
		if(portIdentifier.isCurrentlyOwned()) {
			// Port is currently taken
		} else {
			// Port can be used currently
			CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);
			
			// If the port is a serial port, then attempt to open
			// the port for input and output
			if(commPort instanceof SerialPort) {
				serialPort = (SerialPort) commPort;
				serialPort.setSerialPortParams(BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				
				// Get a stream to fetch data from the port
				InputStream in = serialPort.getInputStream();
				
				// Get a stream to supply the port with data
				OutputStream out = serialPort.getOutputStream();
				
				// Start a thread designated for feeding
				// the port with data taken from the console
				// which was opened alongside the port
				new Thread(new SerialWriter(out, console.getInputStream())).start();
				
				// serialEvent fires only for the notifications enabled below: incoming data and
				// break interrupts.
				serialPort.addEventListener(new SerialReader(in));
				serialPort.notifyOnDataAvailable(true);
				serialPort.notifyOnBreakInterrupt(true);
				
				// Reads wait at most 100 ms for data.
				serialPort.enableReceiveTimeout(100);
				
				// Record the created console-port pair in a map
				openPorts.put(console, serialPort);
			}
		}
	}
	
	/**
	 * Closes every recorded port and removes the consoles tied to them.
	 */
	public static synchronized void closeAll() {
		// Obtain an instance of eclipse's IConsoleManager
		// Which contains all of the currently open consoles
		// and which has the utility to remove them from the GUI
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		List<IConsole> existing = Arrays.asList(conMan.getConsoles());
		
		// Array list used to remove all of the consoles
		// this MFGTool GUI has open
		ArrayList<IConsole> toRemove = new ArrayList<IConsole>();
		
		// For each open port connection, remove all listeners
		// so that no more data will be output using the GUI.
		// then proceed to terminate the port.
		for(Map.Entry<IOConsole, SerialPort> port:openPorts.entrySet()) {
			port.getValue().removeEventListener();
			// A 2000 ms break is sent before the port is closed.
			port.getValue().sendBreak(2000);
			port.getValue().close();
			
			// Consoles the user has already removed are not found here and are skipped.
			int ind = existing.indexOf(port.getKey());
			
			// See if the console still exists in eclipse
			if(ind != -1) {
				// Add the removed console to the list of
				// consoles to remove once all closing procedures
				// are complete
				toRemove.add(existing.get(ind));
			}
		}
		
		// Have eclipse remove all of the used consoles from the GUI
		// since they have been successfully closed
		IConsole[] temp = new IConsole[toRemove.size()];
		conMan.removeConsoles(toRemove.toArray(temp));
		
		// Clear the map of open consoles
		openPorts.clear();
	}
	
	public synchronized void closePort() {
		// Disconnect and terminate any open ports
		// which were specified for closure
		if(serialPort!=null) {
			// Get rid of listeners that will link up to the
			// eclipse console
			serialPort.removeEventListener();
			// Send a break signal to the port
			serialPort.sendBreak(2000);
			serialPort.close();
			// This console's port is closed: only another instance's port stays for the map below
			openPorts.remove(console);
		}
		
		// When the user requests a console to close
		// terminate the console and remove it from the GUI
		if(console != null) {
			// A port recorded for this console in the shared map is also closed and dropped from
			// it.
			if(openPorts.containsKey(console)) {
				// Remove the listeners (the serial device will stop sending
				// newly captured output if it hasn't already been shut down)
				openPorts.get(console).removeEventListener();
				// Send a break signal to the port
				openPorts.get(console).sendBreak(2000);
				
				// Close the port
				openPorts.get(console).close();
				// Remove the console from the storage of open ports
				openPorts.remove(console);
			}
			
			// Have the eclipse console manager remove the IOConsole
			// from the GUI
			ConsolePlugin plugin = ConsolePlugin.getDefault();
			IConsoleManager conMan = plugin.getConsoleManager();
			conMan.removeConsoles(new IConsole[] {console});
		}
		
		// Ensure no null pointer errors
		serialPort = null;
		// The fields are cleared so the instance can be set up again through initConsole.
		console = null;
	}
	
	// Method used to close just the port which was
	// opened while the program was running
	protected synchronized void disconnect() {	
		try {
			// The console stream is closed first. If that fails, the method returns and the port
			// stays open.
			out.close();
		} catch (IOException e1) {
			// An exception thrown when trying to close
			// the OutputStream
			Logger logger = Logger.getAnonymousLogger();
			logger.log(Level.SEVERE, Messages.Configuration_ErrorMessageMultipanelView, e1);
			return;
		}
		
		// If a connection to the port existed, close it.
		// If not, it can be assumed that the necessary
		// resources were not allocated.
		if(serialPort != null) {
			serialPort.close();
		}
	}
	
	public synchronized String getName() {
		// initConsole must have succeeded before this is called.
		return console.getName();
	}

	private class SerialReader implements SerialPortEventListener {
		private InputStream in;
		/**
		 * Bytes are passed to the console in chunks of at most 1024.
		 */
		private byte[] buffer = new byte[1024];
		
		public SerialReader(InputStream in) {
			this.in = in;
		}
		
		public void serialEvent(SerialPortEvent event) {
			/**
			 * Read in data and send it to the console's OutputStream.
			 * This is so the port's data can be sent to the
			 * GUI.
			 */
			try {
				
				int len = 0;
				
				int data;
				
				if(in == null) {
					return;
				}
				
				// Keep reading until no input is coming from the stream
				// (Errors could occour here, but we have no choice unless
				//there is a way to see if the InputStream has finished shutdown...)
				// Newlines are passed on with the rest, so the console shows the lines as sent.
				while(( data = in.read()) > -1) {
					// Pass on a full buffer before continuing the line
					if(len == buffer.length) {
						// A 2500-byte line is written as 1024, 1024, then 452 bytes.
						out.write(new String(buffer,0,len));
						len = 0;
					}
					buffer[len++] = (byte)data;
				}
				
				out.write(new String(buffer,0,len));
			} catch (IOException e) {
				// A read failure closes the console stream and the port.
				disconnect();
				Logger logger = Logger.getAnonymousLogger();
				logger.log( Level.SEVERE, Messages.Configuration_ErrorMessageMultipanelView, e);
				e.printStackTrace();
				return;
			}
		}
	}
	
	private class SerialWriter implements Runnable{
		OutputStream out;
		IOConsoleInputStream toOutput;
		
		public SerialWriter(OutputStream out, IOConsoleInputStream toOutput) {
			this.out = out;
			this.toOutput = toOutput;
		}
		
		/**
		 * This synchronizes on the writer itself, not on the outer instance.
		 */
		public synchronized void run() {
			// Forward everything typed into the console
			// to the serial port until the console stream ends
			try {
				int c = 0;
				// read blocks until console input arrives. The end of the console stream ends this
				// thread.
				while((c=toOutput.read()) > -1) {
					out.write(c);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}
}
