package com.elnerix.mfgtool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is written so that configuration objects
 * do not need to be passed to MFGTool in a complex
 * format (e.g. directly passing a ProfileView object
 * to MFGTool would require passing a lot of information
 * just to be certain that all of the needed data is passed
 * properly)
 * 
 * They are instead passed as a HashMap which can be easily
 * parsed in MFGTool to know exactly which UCL keywords need
 * to be set in order to run the desired script. They are
 * also instances of the parsed data contained within
 * VBS scripts (stored similarly so they can be compared
 * effortlessly to ToolConfiguration instances obtained
 * from the ProfileView)
 * 
 *
 */
public class ToolConfiguration implements Serializable {
	/** * Long ID for serializable classes. */
	private static final long serialVersionUID = -7516371931852715041L;

	/**
	 * The currently set profile of this ToolConfiguration
	 */
	private String profile;
	
	/**
	 * The currently set storage of this ToolConfiguration
	 */
	private String storage;
	
	/**
	 * The currently set UCL keywords of this ToolConfiguration
	 */
	private HashMap<String, String> uclKeywords;
	
	/**
	 * Constructor for creating a ToolConfiguration
	 * instance
	 * @param profile - Profile setting
	 * @param storage - Storage setting
	 * @param uclKeywords - UCL Keywords for storage builds
	 */
	public ToolConfiguration(String profile, String storage, Map<String, String> uclKeywords) {
		// Save the supplied profile
		this.profile = profile;
		
		// Save the supplied storage
		this.storage = storage;
		
		// Save the supplied UCL Keywords
		this.uclKeywords = (HashMap<String, String>) uclKeywords;
	}
	
	/**
	 * Profile and storage start as null, and the keyword map starts empty.
	 */
	public ToolConfiguration() {
		uclKeywords = new HashMap<String, String>();
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so it runs only when the argument's
	 * static type is ToolConfiguration. This instance's profile and storage must be non-null.
	 */
	public boolean equals(ToolConfiguration that) {
		// Compare Profile Settings
		if(!this.getProfile().equals(that.getProfile())) {
			return false;
		}
		
		// Compare Storage settings
		if(!this.getStorage().equals(that.getStorage())) {
			return false;
		}
		
		// Compare UCL Keywords
		if(!this.getAllUclKeywords().equals(that.getAllUclKeywords())) {
			// Maps compare entry by entry, regardless of insertion order.
			return false;
		}

		// If no mismatches are picked up, then
		// the two objects are equivalent
		return true;
	}
	
	/**
	 * Get the configured profile for this
	 * ToolConfiguration
	 * @return The profile set to be implemented
	 */
	public String getProfile() {
		return profile;
	}
	
	/**
	 * Set the profile of this ToolConfiguration
	 * @param profile - The profile to implement
	 */
	public void setProfile(String profile) {
		this.profile = profile;
	}
	
	/**
	 * Get the storage option currently chosen
	 * for this ToolConfiguration
	 * @return The storage option to set
	 */
	public String getStorage() {
		return storage;
	}
	
	/**
	 * Set the storage option chosen
	 * @param storage - Which storage
	 */
	public void setStorage(String storage) {
		this.storage = storage;
	}
	
	/**
	 * Get a HashMap which simulates getting all UCL keywords
	 * @return the HashMap containing all of the keywords which are
	 * set to be used to build the associated storage with this
	 * ToolConfiguration
	 */
	public HashMap<String, String> getAllUclKeywords() {
		// The live map is returned, not a copy.
		return uclKeywords;
	}
	
	/**
	 * @param uclKeywords - Map containing the UCL keywords
	 * to use instead of a previously set map of UCL keywords
	 */
	public void setAllUclKeywords(Map<String, String> uclKeywords) {
		// The argument must actually be a HashMap, or the cast throws ClassCastException. The map
		// is stored as is.
		this.uclKeywords = (HashMap<String, String>) uclKeywords;
	}
	
	/**
	 * Get the set value of a UCL Keyword property
	 * found in the passed parameter
	 * @param name - Name of UCL Keyword
	 * @return String containing set value of the UCL Keyword,
	 * null if the supplied keyword is not set
	 */
	public String getUCLKeyword(String name) {
		return getAllUclKeywords().get(name);
	}
	
	/**
	 * Set a value appropriately to a UCL Keyword
	 * @param name - UCL Keyword to be set
	 * @param value - Value to set it to
	 */
	public void setUCLKeyword(String name, String value) {
		// Any existing value for the name is replaced.
		getAllUclKeywords().put(name, value);
	}
	
	/**
	 * Takes all UCL Keywords supplied by newKeywords and
	 * then adds them to the uclKeywords set for this instance
	 * if allowed
	 * @param newKeywords - Map containing keywords
	 * to be implemented
	 */
	public void addUclKeywords(Map<String, String> newKeywords) {
		for(String key:newKeywords.keySet()) {
			// Keys already present keep their values, so script settings added first survive a
			// later merge of defaults.
			if(!uclKeywords.containsKey(key)) {
				uclKeywords.put(key, newKeywords.get(key));
			}
		}
	}
}
