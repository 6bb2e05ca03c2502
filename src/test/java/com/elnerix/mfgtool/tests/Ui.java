package com.elnerix.mfgtool.tests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Drives the workbench's widgets from the test thread, as a user's clicks and keys do. */
final class Ui {
	private Ui() {}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Runs on the UI thread and hands back the result or the failure. */
	static <T> T ui(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	static void run(Runnable r) throws Exception {
		ui(() -> {
			r.run();
			return null;
		});
	}

	static void check(boolean ok, String what) {
		if (!ok) throw new AssertionError(what);
	}

	/** Polls the condition on the UI thread until it holds; fails after the timeout. */
	static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(ui(condition))) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Opens the modal thing later on the UI thread, so the test thread goes on. */
	static void later(Runnable r) {
		display().asyncExec(r);
	}

	static Shell waitShell(String title) throws Exception {
		AtomicReference<Shell> found = new AtomicReference<>();
		waitFor("a window titled " + title, 20000, () -> {
			for (Shell s : display().getShells()) {
				if (s.isVisible() && s.getText().startsWith(title)) found.set(s);
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Runs xdotool on the workbench's display and returns what it printed. */
	static String xdotool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("xdotool"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	/**
	 * Waits for the native window (a GTK file chooser; a GTK message box has an empty title) titled
	 * title, gives it the keyboard, replaces the text of its focused field with text, then presses
	 * the keys given.
	 */
	static void answerNative(String title, String text, String... keys) throws Exception {
		String id = "";
		for (int i = 0; i < 200 && id.isEmpty(); i++) {
			id = xdotool("search", "--onlyvisible", "--name", "^" + title + "$");
			if (id.isEmpty()) Thread.sleep(100);
		}
		check(!id.isEmpty(), "no window titled " + title);
		id = id.split("\\s+")[0];
		Thread.sleep(500);
		xdotool("windowfocus", "--sync", id);
		if (text != null) {
			xdotool("key", "--clearmodifiers", "ctrl+a");
			xdotool("type", "--delay", "20", text);
		}
		for (String key : keys) xdotool("key", "--clearmodifiers", key);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The rows of the table whose first column is headed header, each row's cells joined by '|'. */
	static List<String> rows(Control root, String header) {
		for (Table t : all(root, Table.class)) {
			if (t.getColumnCount() > 0 && t.getColumn(0).getText().equals(header)) {
				List<String> rows = new ArrayList<>();
				for (TableItem item : t.getItems()) {
					StringBuilder row = new StringBuilder(item.getText(0));
					for (int i = 1; i < t.getColumnCount(); i++) row.append('|').append(item.getText(i));
					rows.add(row.toString());
				}
				return rows;
			}
		}
		throw new AssertionError("no table " + header);
	}

	static <T extends Control> List<T> all(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof Composite c) {
			for (Control child : c.getChildren()) found.addAll(all(child, type));
		}
		return found;
	}

	static Button button(Control root, String text) {
		for (Button b : all(root, Button.class)) {
			if (b.getText().replace("&", "").equals(text)) return b;
		}
		throw new AssertionError("no button " + text);
	}

	/** The control that follows the shown label whose text starts with labelText. */
	static <T extends Control> T after(Control root, String labelText, Class<T> type) {
		for (Label l : all(root, Label.class)) {
			if (l.getText().startsWith(labelText) && l.isVisible()) {
				Control[] siblings = l.getParent().getChildren();
				for (int i = 0; i < siblings.length - 1; i++) {
					if (siblings[i] == l) return type.cast(siblings[i + 1]);
				}
			}
		}
		throw new AssertionError("no control after " + labelText);
	}

	static void click(Control c) {
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** A user's mouse press on a combo, which opens its list. */
	static void mouseDown(Control c) {
		c.notifyListeners(SWT.MouseDown, new Event());
	}

	/** A user's click on a combo: mouse down, then the pick of an item. */
	static void pick(Combo combo, String item) {
		mouseDown(combo);
		int i = combo.indexOf(item);
		if (i < 0) throw new AssertionError("no item " + item + " in " + String.join(",", combo.getItems()));
		combo.select(i);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static final String UCL = """
			<UCL>
			  <CFG>
			    <STATE name="BootStrap" dev="MX6Q" vid="15A2" pid="0054"/>
			    <STATE name="Updater" dev="MSC" vid="066F" pid="37FF"/>
			  </CFG>
			  <LIST name="SDCard" desc="Flash the SD card">
			    <CMD state="BootStrap" type="boot" body="BootStrap" file="files/u-boot.imx">Loading U-boot</CMD>
			    <CMD state="Updater" type="push" body="send" file="files/%board%.dtb">Sending the device tree</CMD>
			    <CMD state="Updater" type="push" body="$ mmc dev %mmc%">Selecting card %mmc%</CMD>
			    <CMD state="Updater" type="push" body="$ echo Update Complete!">Done</CMD>
			  </LIST>
			  <LIST name="eMMC" desc="Flash the eMMC">
			    <CMD state="BootStrap" type="boot" body="BootStrap" file="files/u-boot.imx">Loading U-boot</CMD>
			    <CMD state="Updater" type="push" body="send" file="files/missing.img">Sending the image</CMD>
			  </LIST>
			  <LIST name="NoKey" desc="Names a keyword that has no value">
			    <CMD state="Updater" type="push" body="$ echo %serialnumber%">Writing the serial number</CMD>
			  </LIST>
			  <LIST name="Android-SD" desc="Android on SD">
			    <CMD state="BootStrap" type="boot" body="BootStrap" file="files/u-boot.imx">Loading U-boot</CMD>
			  </LIST>
			</UCL>
			""";

	/**
	 * Writes a folder as the production line has it: cfg.ini with its [variable] section, a .log
	 * file, and Profiles/Linux with a UCL file and the files it names.
	 */
	static Path makeProfilesFolder(String name) throws Exception {
		Path root = Files.createTempDirectory("mfg").resolve(name);
		Path firmware = root.resolve("Profiles/Linux/OS Firmware");
		Files.createDirectories(firmware.resolve("files"));
		Files.writeString(firmware.resolve("ucl2.xml"), UCL);
		Files.writeString(firmware.resolve("files/u-boot.imx"), "u-boot");
		Files.writeString(firmware.resolve("files/sabresd.dtb"), "dtb");
		Files.writeString(root.resolve("cfg.ini"), "[profiles]\nchip = Linux\n[variable]\nboard = sabresd\nmmc = 0\n");
		Files.writeString(root.resolve("flash.log"), "");
		return root;
	}
}
