package com.elnerix.mfgtool.ui;

import com.elnerix.mfgtool.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The purpose of this class is to inject MFG Tool's preferences into the
 * shared preferences store
 * @see AbstractPreferenceInitializer
 */
public class PreferenceSettings extends AbstractPreferenceInitializer {

	/**
	 * Read once when the class loads, so the Activator must be running before this class is first
	 * used.
	 */
	static IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	/**
	 * Key also handed to the toggle dialog in Perspective.
	 */
	public static final String SWITCH_PERSPECTIVE_ON_IMPORT = "switchPerspectiveOnImport"; //$NON-NLS-1$
	public static final String SWITCH_PERSPECTIVE_PROMPT = "prompt"; //$NON-NLS-1$
	public static final String SWITCH_PERSPECTIVE_ALWAYS = "always"; //$NON-NLS-1$
	public static final String SWITCH_PERSPECTIVE_NEVER = "never"; //$NON-NLS-1$

	/**
	 * Constructor
	 */
	public PreferenceSettings() {
		super();
	}

	/*
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// By default, ask the user whether to switch perspective
		// whenever a profile is imported.
		store.setDefault(SWITCH_PERSPECTIVE_ON_IMPORT, SWITCH_PERSPECTIVE_PROMPT);
	}

	/**
	 * @return the stored perspective switch setting
	 */
	public static String getPerspectiveSwitchSetting() {

		return store.getString(SWITCH_PERSPECTIVE_ON_IMPORT);
	}

	/**
	 * Stores whether to always or never switch perspective on import.
	 */
	public static void setPerspectiveSwitchSetting(boolean always) {

		// true stores "always", false stores "never". Going back to "prompt" needs the default
		// restored; this method cannot write it.
		store.setValue(SWITCH_PERSPECTIVE_ON_IMPORT,
				(always? SWITCH_PERSPECTIVE_ALWAYS : SWITCH_PERSPECTIVE_NEVER));
	}

}
