/*
 * Tests SettingsMaker's static readers of cfg.ini and of saved scripts, and how an instance lists,
 * loads and saves scripts. Before each test, folder() makes a fresh folder that holds cfg.ini,
 * with a [profiles] and a [variable] section, and an empty Profiles/Linux. Scripts are written
 * next to Profiles, not inside it. An instance is built from the Profiles path, a profile name and
 * an optional list of command list names, which together decide which scripts it lists.
 */
package com.elnerix.mfgtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of saved scripts and cfg.ini that picking, loading and saving a script rest on. */
public class SettingsMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;

	/**
	 * VBScript doubles a quote inside a string, so each argument value passed as run is wrapped in
	 * "" pairs, the way a saved script has it.
	 */
	private void script(String name, String run) throws Exception {
		Files.writeString(new File(root, name).toPath(),
				"Set wshShell = CreateObject(\"WScript.shell\")\nwshShell.run \"mfgtool2.exe " + run + " \"\nSet wshShell = Nothing");
	}

	@Before
	public void folder() throws Exception {
		root = tmp.newFolder("line");
		new File(root, "Profiles/Linux").mkdirs();
		Files.writeString(new File(root, "cfg.ini").toPath(),
				"[profiles]\nchip = MX6Q\n[variable]\nboard = sabresd\nmmc = 0\nflags = a=b\n");
	}

	@Test
	public void cfgIniKeywordsAreTheLinesAfterTheVariableLine() {
		// Spaces around the first '=' are trimmed and any later '=' stays in the value, so "flags
		// = a=b" gives flags the value a=b.
		Map<String, String> keywords = SettingsMaker.getUCLKeywordsFromCfgIni(new File(root, "cfg.ini").getPath());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("board", "sabresd");
		expected.put("mmc", "0");
		expected.put("flags", "a=b");
		assertEquals(expected, keywords);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aFileNotNamedCfgIniIsRefused() throws Exception {
		File other = new File(root, "other.txt");
		// The content is a valid [variable] section, so only the file name can cause the refusal.
		Files.writeString(other.toPath(), "[variable]\na = b\n");
		SettingsMaker.getUCLKeywordsFromCfgIni(other.getPath());
	}

	@Test
	public void aScriptGivesItsProfileListAndKeywordsOverTheDefaults() throws Exception {
		script("a.vbs", "-c \"\"Linux\"\" -l \"\"Basic MMC/SD\"\" -s \"\"board=my board=2\"\"");
		ToolConfiguration c = SettingsMaker.getConfigurationFromVBS(new File(root, "a.vbs").getPath(),
				new File(root, "cfg.ini").getPath());
		assertEquals("Linux", c.getProfile());
		assertEquals("Basic MMC/SD", c.getStorage());
		// The -s value splits at its first '=', so board=my board=2 gives board the value my
		// board=2 with its space kept; mmc is not in the script and keeps cfg.ini's 0.
		assertEquals("my board=2", c.getUCLKeyword("board"));
		assertEquals("0", c.getUCLKeyword("mmc"));
	}

	@Test
	public void scriptsAreListedByProfileAndCommandListAndIncompleteOnesLeftOut() throws Exception {
		// b.vbs names the profile in lower case and is still listed, so the profile match ignores
		// case.
		script("b.vbs", "-c \"\"linux\"\" -l \"\"SDCard\"\"");
		script("a.vbs", "-c \"\"Linux\"\" -l \"\"eMMC\"\"");
		script("other-list.vbs", "-c \"\"Linux\"\" -l \"\"NAND\"\"");
		script("other-profile.vbs", "-c \"\"Android\"\" -l \"\"SDCard\"\"");
		script("no-list.vbs", "-c \"\"Linux\"\"");
		script("no-profile.vbs", "-l \"\"SDCard\"\"");
		File unreadable = new File(root, "unreadable.vbs");
		unreadable.mkdir();
		SettingsMaker maker = new SettingsMaker(new File(root, "Profiles").getPath(), "Linux",
				Arrays.asList("SDCard", "eMMC"));
		// Scripts are listed by name, a.vbs before b.vbs although b.vbs was written first; the
		// list filter drops other-list.vbs, and other-profile.vbs and the scripts lacking -c or -l
		// are left out.
		assertArrayEquals(new String[] { "a.vbs", "b.vbs" }, maker.getScriptOptions());
		assertNull(maker.getConfiguration("no-list.vbs"));
		// A null list of command list names lets scripts of any command list through.
		assertArrayEquals(new String[] { "a.vbs", "b.vbs", "other-list.vbs" },
				new SettingsMaker(new File(root, "Profiles").getPath(), "Linux", null).getScriptOptions());
		// a folder that is not there lists no scripts
		assertArrayEquals(new String[0], new SettingsMaker(new File(root, "gone").getPath(), "Linux", null).getScriptOptions());
	}

	@Test
	public void aSavedScriptParsesBackToTheSameKeywordsWithoutItsDefaults() throws Exception {
		SettingsMaker maker = new SettingsMaker(new File(root, "Profiles").getPath(), "Linux", null);
		Map<String, String> keywords = new HashMap<String, String>(maker.getBaseUCLKeywords());
		keywords.put("board", "other");
		keywords.put("new", "x y");
		ToolConfiguration saved = new ToolConfiguration("Linux", "SDCard", keywords);
		File file = new File(root, "saved.vbs");
		assertEquals(true, maker.saveVBSScript(saved, file.getPath()));

		String text = Files.readString(file.toPath());
		// No mmc is written because its value equals cfg.ini's, and parsing adds it back, so the
		// reparsed configuration still equals the saved one.
		assertFalse(text, text.contains("mmc"));
		SettingsMaker again = new SettingsMaker(new File(root, "Profiles").getPath(), "Linux", Arrays.asList("SDCard"));
		assertArrayEquals(new String[] { "saved.vbs" }, again.getScriptOptions());
		assertEquals(true, saved.equals(again.getConfiguration("saved.vbs")));
	}
}
