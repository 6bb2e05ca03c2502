package com.elnerix.mfgtool.tests;

import static com.elnerix.mfgtool.tests.Ui.*;
import static com.elnerix.mfgtool.tests.ConfigurationChecks.*;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

/**
 * The job "run the command list on the boards", through the Configuration and Multipanel views
 * with the stand-in of the native library loaded as MfgToolLib loads it.
 */
final class RunChecks {
	private RunChecks() {}

	/** Each board section's progress and text, as "progress|text". */
	static List<String> boards() throws Exception {
		return ui(() -> all(configuration(), Group.class).stream().filter(g -> g.getText().startsWith("Port"))
				.map(g -> all(g, ProgressBar.class).get(0).getSelection() + "|" + all(g, Text.class).get(0).getText())
				.collect(Collectors.toList()));
	}

	static String status(String label) throws Exception {
		return ui(() -> after(configuration(), label, Label.class).getText().trim());
	}

	/** The Start / Pause / Resume / Finish button. */
	static Button runButton() throws Exception {
		return ui(() -> all(configuration(), Button.class).stream()
				.filter(b -> List.of("Start", "Pause", "Resume", "Finish").contains(b.getText())).findFirst().get());
	}

	static void press(String text) throws Exception {
		Button b = text.equals("Cancel") ? ui(() -> button(configuration(), "Cancel")) : runButton();
		check(ui(() -> b.getText().equals(text) && b.isEnabled()), "no enabled button " + text + ": " + ui(() -> b.getText()));
		run(() -> click(b));
	}

	static void setUp(String list, String boards) throws Exception {
		Combo commands = combo("Command list");
		Combo number = combo("Number of boards");
		run(() -> {
			pick(commands, list);
			pick(number, boards);
		});
	}

	static void runOnBoards() throws Exception {
		pickProject("runline");
		pickScript("None");

		// two boards through a list whose files are all there
		setUp("SDCard", "2");
		press("Start");
		waitFor("Finish", 20000, () -> runButton().getText().equals("Finish"));
		waitFor("both boards at 100", 5000, () -> boards().equals(List.of("100|Done", "100|Done")));
		check(status("Successful Operations").equals("2") && status("Failed Operations").equals("0")
				&& status("Failure Rate").startsWith("0 %"), "status " + status("Successful Operations"));
		press("Finish");
		check(boards().equals(List.of("0|", "0|")) && status("Successful Operations").equals("0")
				&& ui(() -> runButton().getText()).equals("Start"), "after Finish " + boards());

		// a list that names a missing file: the board fails
		setUp("eMMC", "1");
		press("Start");
		waitFor("the failure", 20000, () -> status("Failed Operations").equals("1"));
		check(boards().get(0).contains("files/missing.img") && status("Failure Rate").equals("100%")
				&& status("Successful Operations").equals("0"), "failure " + boards());
		press("Pause");
		press("Cancel");

		// Pause stops the progress, Resume carries it on to the end
		setUp("SDCard", "1");
		press("Start");
		waitFor("the first command", 10000, () -> boards().get(0).startsWith("25|"));
		press("Pause");
		Thread.sleep(800);
		String paused = boards().get(0);
		Thread.sleep(1500);
		check(boards().get(0).equals(paused) && !paused.startsWith("100"), "progress went on while paused: " + paused);
		press("Resume");
		waitFor("Finish after Resume", 20000, () -> runButton().getText().equals("Finish"));
		check(boards().equals(List.of("100|Done")), "after Resume " + boards());
		press("Finish");

		// a %keyword% without a value: the UCL parse error, and no board runs
		setUp("NoKey", "1");
		Button start = runButton();
		later(() -> click(start));
		answerNative("", null, "Return"); // the message box of the parse failure
		// no board was given a port
		Thread.sleep(1000);
		check(boards().isEmpty() && ui(() -> runButton().getText()).equals("Start"), "after the parse error " + boards());
	}

}
