package com.elnerix.mfgtool.tests;

import static com.elnerix.mfgtool.tests.Ui.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

import com.elnerix.mfgtool.ui.PreferenceSettings;

/** The jobs of the Configuration view: pick project and profile, pick a script, save one. */
final class ConfigurationChecks {
	private ConfigurationChecks() {}

	static Path folder;

	/** The workbench window, which holds the Configuration and Multipanel views. */
	static Control configuration() throws Exception {
		return ui(() -> page().getWorkbenchWindow().getShell());
	}

	static Combo combo(String label) throws Exception {
		Control root = configuration();
		return ui(() -> after(root, label, Combo.class));
	}

	static List<String> items(Combo combo) throws Exception {
		return ui(() -> Arrays.asList(combo.getItems()));
	}

	/** The number of board sections the Multipanel shows. */
	static long sections() throws Exception {
		return ui(() -> all(page().getWorkbenchWindow().getShell(), Group.class).stream().filter(g -> g.getText().startsWith("Unassigned") || g.getText().startsWith("Port")).count());
	}

	/** A project imported with the wizard, with three scripts, picked with the Project combo. */
	static void pickProject(String name) throws Exception {
		folder = makeProfilesFolder(name);
		script("linux-sd.vbs", "-c \"\"Linux\"\" -l \"\"SDCard\"\" -s \"\"board=other\"\"");
		script("linux-nand.vbs", "-c \"\"Linux\"\" -l \"\"NAND\"\"");
		script("android.vbs", "-c \"\"Android\"\" -l \"\"SDCard\"\"");
		ImportChecks.importFolder(folder, PreferenceSettings.SWITCH_PERSPECTIVE_NEVER);
		Combo project = combo("Project");
		run(() -> pick(project, name));
		waitFor("the profile", 5000, () -> "Linux".equals(combo("Profile").getText()));
	}

	static void pickProjectAndProfile() throws Exception {
		pickProject("cfgline");
		Combo commands = combo("Command list");
		check(items(commands).equals(List.of("SDCard", "eMMC", "NoKey", "Android-SD")), "command lists " + items(commands));
		run(() -> pick(commands, "SDCard"));
		List<String> rows = ui(() -> rows(configuration(), "Type"));
		check(rows.size() == 4 && rows.get(1).equals("push|send|Sending the device tree"), "command table " + rows);

		// a profile without a UCL file: its error, and the rest disabled
		Files.createDirectories(folder.resolve("Profiles/Broken"));
		Combo profile = combo("Profile");
		run(() -> mouseDown(profile));
		check(items(profile).contains("Broken"), "profiles " + items(profile));
		later(() -> pick(profile, "Broken"));
		answerNative("", null, "Return"); // the message box of the missing UCL file
		waitFor("the rest disabled", 5000, () -> !commands.isEnabled() && !combo("Script").isEnabled()
				&& !combo("Number of boards").isEnabled());
		run(() -> pick(profile, "Linux"));
		check(ui(() -> commands.isEnabled()), "Linux did not enable the rest");
	}

	static void script(String name, String run) throws Exception {
		Files.writeString(folder.resolve(name), "Set wshShell = CreateObject(\"WScript.shell\")\nwshShell.run \"mfgtool2.exe "
				+ run + " \"\nSet wshShell = Nothing");
	}

	/** Picks the script as a user does: a click on the combo lists the scripts, then one is picked. */
	static void pickScript(String name) throws Exception {
		Combo scripts = combo("Script");
		run(() -> pick(scripts, name));
	}

	static void pickScriptOrNone() throws Exception {
		Combo scripts = combo("Script");
		run(() -> mouseDown(scripts));
		check(items(scripts).equals(List.of("None", "linux-sd.vbs")), "scripts " + items(scripts));
		pickScript("linux-sd.vbs");
		List<String> keywords = ui(() -> rows(configuration(), "Variable"));
		check(keywords.contains("board|other") && keywords.contains("mmc|0"), "keywords " + keywords);
		check("SDCard".equals(ui(() -> combo("Command list").getText())), "command list not selected");
		check("1".equals(ui(() -> combo("Number of boards").getText())) && sections() == 1, "boards: " + sections());
		pickScript("None");
		keywords = ui(() -> rows(configuration(), "Variable"));
		check(keywords.contains("board|sabresd") && keywords.contains("mmc|0"), "keywords for None " + keywords);
	}

	static void saveScript() throws Exception {
		pickScript("linux-sd.vbs");
		Combo commands = combo("Command list");
		run(() -> pick(commands, "Android-SD"));
		Button save = ui(() -> button(configuration(), "Save Configuration"));
		AtomicBoolean returned = new AtomicBoolean();
		later(() -> {
			click(save);
			returned.set(true);
		});
		Path saved = folder.resolve("saved.vbs");
		answerNative("Save Configuration As", saved.toString(), "Return");
		waitFor("the save handler to return", 10000, () -> returned.get());
		String text = Files.readString(saved);
		check(text.contains(" -c \"\"Linux\"\"") && text.contains(" -l \"\"Android-SD\"\"")
				&& text.contains(" -s \"\"board=other\"\"") && !text.contains("mmc"), "saved " + text);
		Combo scripts = combo("Script");
		run(() -> mouseDown(scripts));
		check(items(scripts).contains("saved.vbs"), "scripts after the save " + items(scripts));

		// the saved script loads when it is picked; an error box would leave the view as None left it
		pickScript("None");
		run(() -> pick(commands, "SDCard"));
		later(() -> pick(scripts, "saved.vbs"));
		waitFor("the saved script loaded", 5000, () -> "Android-SD".equals(commands.getText())
				&& rows(configuration(), "Variable").contains("board|other"));
	}
}
