package com.elnerix.mfgtool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * This class provides a way to parse through script files to find the configurations
 * set in each file
 * 
 */
public class SettingsMaker {
	/**
	 * Location of Profiles folder
	 */
	private String profilesLocation;
	
	/**
	 * Only return profiles built with a certain storage option
	 */
	private List<String> storageOptions;
	
	/**
	 * Name of the profile to search for
	 */
	private String profileName;
	
	/**
	 * Stores the names of the VBS files returned by recordVBSFileNames()
	 */
	private ArrayList<String> fileNames;
	
	/**
	 * Keeps a record of the configurations found by parsing each VBS file
	 */
	private Hashtable<String, ToolConfiguration> parsedScripts;
	
	/**
	 * A record of the UCL Keywords contained in cfg.ini
	 */
	private Map<String, String> baseKeywords;
	
	/**
	 * Get a sorted array containing the names of all saved settings
	 * of the specified profile.
	 * @return - Sorted array of all VBS files which exist under the specified profile directory
	 */
	public String[] getScriptOptions() {
		// An empty or missing list yields a zero-length array rather than null, so callers can
		// loop over the result directly.
		if(fileNames == null || fileNames.isEmpty()) {
			return new String[0];
		} else {
			// Names come back in the order parseScripts sorted them, which is case-sensitive
			// String order.
			return fileNames.toArray(new String[fileNames.size()]);
		}
	}
	
	/**
	 * Parse through all .vbs files contained in the profile folder
	 * for configurations
	 */
	private void parseScripts() {
		// Convert profilesLocation into a parent directory so
		// that this class can access the cfg.ini file
		String location = profilesLocation;
		// The path is cut at the last separator followed by "Profiles", so
		// "/opt/tool/Profiles/Linux" becomes "/opt/tool". A path without that part is kept as it
		// is.
		int ind = location.lastIndexOf(File.separator + "Profiles");
		if(ind != -1) {
			location = location.substring(0, ind);
		}
		// This has to be stored before recordVBSFileNames runs, because both the listing and each
		// script lookup resolve against profilesLocation.
		profilesLocation = location;
		
		// Retrieve the list of scripts in the folder
		ArrayList<String> allFileNames = recordVBSFileNames();
		
		// Initialize the class's fileNames list
		fileNames = new ArrayList<String>();
		
		// Begin filtering through the file names found
		// to get the configuration for each file
		for(String fileName:allFileNames) {
			// Get an instance of the currently tested file's configuration
			ToolConfiguration curr = getConfigurationFromVBS(fileName);
			
			// Ignore any non-specified profiles/profiles which aren't built
			// using one of the specified storages (if specified)
			if(curr != null && curr.getProfile().equalsIgnoreCase(profileName)
					&& (storageOptions == null || storageOptions.contains(curr.getStorage()))) {
				// add the current ToolConfiguration to the table associated with
				// this file's name
				parsedScripts.put(fileName, curr);
				
				// Add this file name to the list so that it can
				// be recalled later
				fileNames.add(fileName);
			}
		}
		
		// Sort the list of VBS file names
		// With the recorded configurations
		Collections.sort(fileNames);
	}
	
	/**
	 * Retrieve a set of default values for the UCL Keywords in
	 * NetPanel
	 * @param path - cfg.ini location
	 * @return Map<String, String> of the UCL Keywords contained in cfg.ini under
	 * [VARIABLE]
	 */
	public static Map<String, String> getUCLKeywordsFromCfgIni(String path) {
		// Return value
		Map<String, String> retval = new HashMap<String, String>();
		
		// Make sure the path isn't null
		if(path == null) {
			// A null path is rejected before any File is built.
			throw new NullPointerException();
		}
		
		// Create the object which represents the file with the passed path
		File cfg = new File(path);
		
		// Make sure that the file exists, is a file, and is a cfg.ini file
		if(!cfg.exists() || !cfg.isFile() || !cfg.getPath().endsWith("cfg.ini")) {
			// The name check is a case-sensitive suffix match on the whole path, so "mycfg.ini" is
			// accepted and "CFG.INI" is not.
			throw new IllegalArgumentException();
		}
		
		// Scanner for reading through the file
		Scanner sc = null;
		try {
			// Scanner(File) throws FileNotFoundException. The catch below rethrows it as
			// IllegalArgumentException, so callers see the same exception as for a bad path.
			sc = new Scanner(cfg);
			// Skip past all text in the file until the 
			// "[VARIABLE]" marker is reached
			while(sc.hasNextLine()) {
				// [VARIABLE] contains the UCL Keywords used
				// in NetBurnn
				String tmp = sc.nextLine();
				// Any line containing "variable" in any case ends the skip, not only "[VARIABLE]".
				// If no such line exists, the scanner is at the end of the file and an empty map
				// is returned.
				if(tmp.toLowerCase().contains("variable")) {
					break;
				}
			}
			
			// Until the end of the file is reached, process lines
			// to add them to the map to be returned
			while(sc.hasNextLine()) {
				// Get the next line and index it
				String tmp = sc.nextLine();
				// The split is at the first '=' and any later '=' stays in the value, so
				// "A = b=c" gives key "A" and value "b=c".
				int ind = tmp.indexOf("=");
				
				// Skip lines which aren't key/value pairs
				if(ind == -1) {
					// Headers and blank lines are skipped, and reading continues to the end of the
					// file, so pairs in sections after [VARIABLE] are collected as well.
					continue;
				}
				
				// Pair the substring found to the left of the =
				// With the substring found to the right (This pair
				// will be a UCL Keyword = UCL Value pair)
				String key = tmp.substring(0, ind).replace("=", "").trim();
				String val = tmp.substring(ind + 1, tmp.length()).trim();
				// If a key appears twice, the later line overwrites the earlier value.
				retval.put(key, val);
			}
			
			// Return the produced map
			return retval;
		} catch (FileNotFoundException e) {
			// Something went wrong while reading through the file
			throw new IllegalArgumentException();
		} finally {
			// Cleanup
			if(sc != null) {
				// The scanner is closed on every path, including the rethrow.
				sc.close();
			}
		}
	}
	
	/**
	 * Builds a configuration from one script in profilesLocation, seeded with the cfg.ini
	 * defaults. Returns null when the file cannot be opened or lacks a -c or -l value, so
	 * parseScripts leaves it out.
	 */
	private ToolConfiguration getConfigurationFromVBS(String fileName) {
		// Instance of this file's configuration
		ToolConfiguration retval = new ToolConfiguration();
		
		// Initialize the configuration to the base UCL Keywords
		// found in the cfg.ini file
		retval.addUclKeywords(baseKeywords);
		
		// Retrieve object representation for the script
		// which will be scanned
		File script = new File(profilesLocation+File.separator+fileName);
		
		// Scanner for scanning through the file
		Scanner sc = null;
		try {
			// For as long as there is data available to read,
			// attempt to record any UCL configurations which exist
			// within the file
			sc = new Scanner(script);
			// Tokens are split on whitespace, and multi-token values are rejoined with single
			// spaces, so runs of spaces inside a value collapse to one.
			while(sc.hasNext()) {
				// Read the next section of the file
				String input = sc.next();
				// Make sure that the read was successful
				if(input == null) {
					break;
				}
				
				// If a -c is read, input the entire
				// to retval as the VBS files generated
				// by NetPanel are formatted in a way
				// which makes this a safe method of
				// recording this setting
				if(input.equals("-c")) {
					// Builds a string which contains the
					// configuration to be recorded
					input = sc.next();
					// A value runs until a token ends in two double quotes, matching the quoting
					// saveVBSScript writes. The tokens `""Basic`, `MMC/SD`, `Settings""` become
					// "Basic MMC/SD Settings".
					while(!input.endsWith("\"\"")) {
						String tmp = sc.next();
						input = input.concat(" "+tmp);
					}
					// Every double quote is removed, including any inside the value.
					input = input.replaceAll("\"", "");
					// If -c appears more than once, the last one wins.
					retval.setProfile(input);
				}
				
				// If an -l is read, input the entire
				// to retval as the VBS files generated
				// by NetPanel are formatted in a way
				// which makes this a safe method of
				// recording this setting
				if(input.equals("-l")) {
					// Builds a string which contains the
					// configuration to be recorded
					input = sc.next();
					while(!input.endsWith("\"\"")) {
						String tmp = sc.next();
						input = input.concat(" "+tmp);
					}
					input = input.replaceAll("\"", "");
					retval.setStorage(input);
				}
				
				// If an -s is read, separate the set value
				// and then record the name-value pairing to
				// the retval UCL keywords
				if(input.equals("-s")) {
					// Break the -s up and format it to be easier to record
					input = sc.next();
					while(!input.endsWith("\"\"")) {
						String tmp = sc.next();
						input = input.concat(" "+tmp);
					}
					input = input.replaceAll("\"", "");
					
					// Break the current input up
					// into the key/value pair and
					// relay them to the retval object
					int ind = input.indexOf("=");
					// The key is the text before the first '=' and the value is everything after
					// it, untrimmed, so "A=b=c" gives key "A" and value "b=c".
					String key = input.substring(0, ind);
					String val = input.substring(ind+1);
					// setUCLKeyword overwrites the cfg.ini default for the same key, whereas
					// addUclKeywords only fills keys that are absent.
					retval.setUCLKeyword(key, val);
				}
			}
		} catch (FileNotFoundException e) {
			// An unreadable script is reported as null and filtered out by parseScripts.
			return null;
		} finally {
			// Cleanup
			if(sc != null) {
				sc.close();
			}
		}
		
		// Prevent the return of bad ToolConfigurations
		if(retval.getProfile() == null || retval.getStorage() == null) {
			// Both -c and -l must be present for a script to be listed.
			return null;
		}
		// The ToolConfiguration instance has been constructed
		// from the parsed data of the processed VBS file
		return retval;
	}
	
	/**
	 * Grabs the cfg.ini UCL keyword defaults at cfg
	 * to figure out what the UCL Keywords are. Then
	 * overrides them with the configurations
	 * saved within script and outputs a ToolConfiguration
	 * instance which contains ALL of the saved configurations
	 * from NetPanel
	 * @param script - The VBS script which will be processed
	 * @param cfg - The base cfg.ini file that the script uses
	 */
	public static ToolConfiguration getConfigurationFromVBS(String script, String cfg) {
		// Unlike the instance method, this reads cfg.ini itself, so a bad cfg path throws from
		// getUCLKeywordsFromCfgIni before the script is opened.
		ToolConfiguration retval = new ToolConfiguration();
		
		// Initialize the configuration to the base UCL Keywords
		// found in the cfg.ini file
		retval.addUclKeywords(getUCLKeywordsFromCfgIni(cfg));
		
		// Retrieve object representation for the script
		// which will be scanned
		File toScan = new File(script);
		
		// Scanner for reading through the file
		Scanner sc = null;
		try {
			sc = new Scanner(toScan);
			// Stop getting input for the scanner if the file hasn't
			// been delivered in an appropriate format
			while(sc.hasNext()) {
				// Read the next section of the file
				String input = sc.next();
				// Make sure that the read was successful
				if(input == null) {
					break;
				}
				
				// If a -c is read, the next input will be <profile name>""
				// Read from the scanner until the end indicator is found AND APPENDED
				// to the final configuration in input
				if(input.equals("-c")) {
					// Builds a string which contains the
					// configuration to be recorded
					input = sc.next();
					while(!input.endsWith("\"\"")) {
						String tmp = sc.next();
						input = input.concat(" "+tmp);
					}
					input = input.replaceAll("\"", "");
					retval.setProfile(input);
				}
				
				// Read the -l input making sure to append the full line
				// to the ToolConfiguration retval
				if(input.equals("-l")) {
					// Builds a string which contains the
					// configuration to be recorded
					input = sc.next();
					while(!input.endsWith("\"\"")) {
						String tmp = sc.next();
						input = input.concat(" "+tmp);
					}
					input = input.replaceAll("\"", "");
					retval.setStorage(input);
				}
				
				// If an -s is read, separate the set value
				// and then record the name-value pairing to
				// the retval UCL keywords
				if(input.equals("-s")) {
					// Break the -s up and format it to be easier to record
					input = sc.next();
					while(!input.endsWith("\"\"")) {
						String tmp = sc.next();
						input = input.concat(" "+tmp);
					}
					input = input.replaceAll("\"", "");
					
					// Break the current input up
					// into the key/value pair and
					// relay them to the retval object
					int ind = input.indexOf("=");
					String key = input.substring(0, ind);
					String val = input.substring(ind+1);
					retval.setUCLKeyword(key, val);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing script is printed and gives null, as the instance method does.
			e.printStackTrace();
			return null;
		} finally {
			// Cleanup
			if(sc != null) {
				sc.close();
			}
		}
		
		// retval now holds all of the keywords for UCL which
		// existed in cfg.ini and script, with the settings found
		// in script overwriting the default values found in cfg.ini.
		return retval;
	}
	
	/**
	 * Reads in the VBS file names, storing them in
	 * memory. Returns a list of the file names.
	 */
	private ArrayList<String> recordVBSFileNames() {
		// Object reference to the directory
		File folder = new File(profilesLocation);
		// Begin gathering all of the file names to record
		File[] listOfFiles = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The suffix match is case-sensitive.
				return name.endsWith(Messages.General_VBSFileEnding);
			}
		});
		
		ArrayList<String> retval = new ArrayList<String>();
		
		// Record the file names, adding each valid one
		// to the return list if it represents a file
		// that can be read
		// listFiles gives null when the folder is not a directory: then no names are recorded
		for(int i=0;listOfFiles != null && i<listOfFiles.length;i++){
			// Directories and unreadable files are dropped, so only readable files are opened
			// later.
			if(listOfFiles[i].isFile() && listOfFiles[i].canRead()) {
				String name = listOfFiles[i].getName();
				retval.add(name);
			}
		}
		
		// The order follows listFiles and is not guaranteed. parseScripts sorts the kept names
		// afterward.
		return retval;
	}
	
	/**
	 * Initialize the SettingsMaker so that the files
	 * contained in the provided directory can be added
	 * to an array for the client to find
	 * @param profilesParentDirectory - Directory containing VBS files or a profile folder
	 * @param profileName - Which profile configurations to list
	 * @param storageOptions - Allowable storages for a profile, null for no limitation
	 */
	public SettingsMaker(String profilesParentDirectory, String profileName, List<String> storageOptions) {
		// Convert profilesLocation into a parent directory so
		// that this class can access the cfg.ini file
		String location = profilesParentDirectory;
		// The cut is at the last occurrence of the default profile name, so the parent of that
		// profile folder becomes the search directory.
		int ind = location.lastIndexOf(File.separator + Messages.General_DefaultProfileName);
		if(ind != -1) {
			location = location.substring(0, ind);
		}
		profilesLocation = location;
		
		// Assign baseKeywords
		try {
			// This has to be set before parseScripts runs, since every parsed configuration is
			// seeded from baseKeywords. cfg.ini is expected directly in the trimmed directory.
			baseKeywords = getUCLKeywordsFromCfgIni(profilesLocation + File.separator +Messages.General_ConfigFile);
		} catch (Exception e) {
			// If cfg.ini cannot be read, the defaults stay empty, so saveVBSScript writes every
			// keyword.
			baseKeywords = new HashMap<String, String>();
		}
		
		// Set the name of the profile which will
		// be searched for.
		this.profileName = profileName;
		
		// Set the storages allowed for listed configurations
		this.storageOptions = storageOptions;
		
		// Create a new structure to hold the names of
		// the scripts which will be obtained from the
		// provided directory
		fileNames = new ArrayList<String>();
		
		// Create a structure to hold the configuration records
		// of all parsed files (with the associated configuration
		// identified by the name of the file it was taken from)
		parsedScripts = new Hashtable<String, ToolConfiguration>();
		
		// Parse through all scripts in the provided location
		parseScripts();
	}

	/**
	 * @return the profilesLocation
	 */
	public String getProfilesLocation() {
		return profilesLocation;
	}

	/**
	 * @param profilesLocation the profilesLocation to set
	 */
	public void setProfilesLocation(String profilesLocation) {
		// Scripts are not re-parsed. The stored names and configurations still come from the
		// earlier location.
		this.profilesLocation = profilesLocation;
	}

	/**
	 * @return the profileName
	 */
	public String getProfileName() {
		return profileName;
	}

	/**
	 * @param profileName the profileName to set
	 */
	public void setProfileName(String profileName) {
		// Changing the name does not refresh the already filtered script list.
		this.profileName = profileName;
	}

	/**
	 * @return the baseKeywords
	 */
	public Map<String, String> getBaseUCLKeywords() {
		// The live map is returned, so changes made by the caller alter what saveVBSScript treats
		// as defaults.
		return baseKeywords;
	}
	
	public ToolConfiguration getConfiguration(String name) {
		// Lookup is by bare file name as listed by getScriptOptions. Unknown names give null.
		if(parsedScripts.containsKey(name)) {
			// The stored instance itself is returned, so the caller's changes show up in later
			// lookups.
			return parsedScripts.get(name);
		}
		return null;
	}
	
	/**
	 * Saves a ToolConfiguration instance in VBS
	 * format to the file supplied by location
	 * @param toSave - The ToolConfiguration instance which want to be used
	 * to produce the VBS file
	 * @param location - Path to file in which to save the results
	 * @return true if function processed inputs, false if an exception is thrown (Does not check for write access to folder)
	 */
	public boolean saveVBSScript(ToolConfiguration toSave, String location) {
		Writer writer = null;
		try {
			// The formatting of this file is important it must
			// at least contain:
			/* 
			Set wshShell = CreateObject("WScript.shell")
			wshShell.run "mfgtool2.exe -c ""Basic MMC/SD Settings"" -l ""SD/MMC"" \"
			Set wshShell = Nothing
			 */
		    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(location), "utf-8"));
		    
		    // Lines end with "\n" on every platform.
		    writer.write("Set wshShell = CreateObject(\"WScript.shell\")\n");
		    // The run string opens with one quote. Values inside it are wrapped in doubled quotes,
		    // which is VBScript's escape for a literal quote, and the write after the keywords
		    // closes the string.
		    writer.write("wshShell.run \"mfgtool2.exe");
		    
		    // Write out the user selected profile
		    // if user-declared non-null
	    	if(toSave.getProfile() != null) {
	    		// A null profile is omitted. The saved file will then lack -c and will not be
	    		// listed when parsed again.
	    		writer.write(" -c \"\"" + toSave.getProfile() + "\"\"");
	    	}
	    	
	    	// Write out the user selected storage
	    	// if user-declared non-null
		    if(toSave.getStorage() != null) {
		    	// A null storage is omitted. Such a file is likewise skipped on a later parse,
		    	// since -l is required.
		    	writer.write(" -l \"\"" + toSave.getStorage() + "\"\"");
		    }
		    
		    // Store all UCL keywords which are NOT the same value as
		    // those in the base profile
		    Map<String, String> keywords = toSave.getAllUclKeywords();
		    for(Map.Entry<String, String> keyword:keywords.entrySet()) {
		    	// Keywords equal to their cfg.ini default are not written, because reading the
		    	// file back restores them from cfg.ini. Keys missing from the defaults are always
		    	// written.
		    	if(baseKeywords.containsKey(keyword.getKey()) && baseKeywords.get(keyword.getKey()).equals(keyword.getValue())) {
		    		continue;
		    	} else if(keyword.getKey() == null || keyword.getKey().equals("")) {
		    		// Entries with a null or empty key are not written.
		    		continue;
		    	} else {
		    		if(keyword.getValue() == null) {
		    			// setValue writes "" back into toSave's own keyword map.
		    			keyword.setValue("");
		    		}
		    		// For example, this writes ` -s ""KEY=val""`.
		    		writer.write(" -s \"\"" + keyword.getKey() + "=" + keyword.getValue() + "\"\"");
		    	}
		    }
		    
		    // A full line looks like `wshShell.run "mfgtool2.exe -c ""P"" -l ""S"" -s ""K=v"" "`.
		    writer.write(" \"\n");
		    writer.write("Set wshShell = Nothing");
		    
		    // At this point the save is considered successful
		    return true;
		} catch(Exception e) {
			// Any exception gives false. A failure while closing after a successful write is only
			// printed, and true is still returned.
			return false;
		} finally {
		   try {
			   if(writer != null) {
				   writer.close();
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
		}
	}
}
