package com.elnerix.mfgtool.tests;

import static com.elnerix.mfgtool.tests.Ui.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;

import com.elnerix.mfgtool.ui.Multipanel;

/**
 * The job "open a serial console to a board" through the Multipanel's port combo and Open/Close
 * button. run.sh test starts a socat pseudo-terminal pair: the plug-in's side is named through
 * gnu.io.rxtx.SerialPorts, the board's side through mfgtool.tests.board.
 */
final class SerialChecks {
	private SerialChecks() {}

	static IOConsole console(String name) {
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (c.getName().equals(name)) return (IOConsole) c;
		}
		return null;
	}

	/** Opens the port as a user does: the Multipanel's tab (the console stacks over it), the port, Open. */
	static void open(Combo ports, Button button, String port) throws Exception {
		run(() -> page().bringToTop(page().findView(Multipanel.VIEW_ID)));
		run(() -> pick(ports, port));
		check(ui(() -> button.isVisible() && button.getText().equals("Open")), "no Open button for " + port);
		run(() -> click(button));
		waitFor("a console titled " + port, 10000, () -> console(port) != null && button.getText().equals("Close"));
	}

	static void serialConsole() throws Exception {
		String port = System.getProperty("gnu.io.rxtx.SerialPorts");
		Control root = ConfigurationChecks.configuration();
		Combo ports = ui(() -> all(after(root, "Serial Port", Composite.class), Combo.class).get(0));
		Button button = ui(() -> (Button) ports.getParent().getChildren()[1]);
		run(() -> mouseDown(ports));
		check(ui(() -> Arrays.asList(ports.getItems()).contains(port)), "port not listed: " + ui(() -> Arrays.toString(ports.getItems())));
		open(ports, button, port);

		try (FileOutputStream toPlugin = new FileOutputStream(System.getProperty("mfgtool.tests.board"));
				FileInputStream fromPlugin = new FileInputStream(System.getProperty("mfgtool.tests.board"))) {
			// the board sends two lines: the console shows two lines
			toPlugin.write("hello\nworld\n".getBytes(StandardCharsets.US_ASCII));
			IOConsole console = console(port);
			waitFor("the board's lines in the console", 10000, () -> console.getDocument().get().contains("world"));
			Thread.sleep(300);
			String shown = ui(() -> console.getDocument().get());
			check(shown.equals("hello\nworld\n"), "console shows [" + shown + "]");

			// a line typed into the console reaches the board
			run(() -> {
				try {
					console.getDocument().replace(console.getDocument().getLength(), 0, "ping\n");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			byte[] received = new byte[5];
			int n = 0;
			long end = System.currentTimeMillis() + 10000;
			while (n < 5 && System.currentTimeMillis() < end) {
				if (fromPlugin.available() > 0) n += fromPlugin.read(received, n, 5 - n);
				else Thread.sleep(50);
			}
			check(new String(received, 0, n, StandardCharsets.US_ASCII).equals("ping\n"),
					"the board received [" + new String(received, 0, n, StandardCharsets.US_ASCII) + "]");
		} catch (IOException e) {
			throw new AssertionError("the board side of " + port + ": " + e);
		}

		// Close releases the port: the button reads Open again, and it opens again
		run(() -> click(button));
		waitFor("the console removed", 20000, () -> console(port) == null && button.getText().equals("Open"));
		open(ports, button, port);
		run(() -> click(button));
		waitFor("the console removed again", 20000, () -> console(port) == null);
	}
}
