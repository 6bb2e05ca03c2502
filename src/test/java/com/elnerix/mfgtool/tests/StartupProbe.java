package com.elnerix.mfgtool.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The in-workbench test runner, started from org.eclipse.ui.startup once the workbench window is
 * up (earlyStartup runs off the UI thread). Runs each job's test in order, prints
 * 'N passed, N failed' and closes the workbench; ProbeApplication returns the exit code.
 */
public class StartupProbe implements IStartup {
	interface Test {
		void run() throws Exception;
	}

	private final List<String> failures = new ArrayList<>();
	private int passed;

	@Override
	public void earlyStartup() {
		if (!ProbeApplication.active) {
			return; // a normal IDE launch: no tests
		}
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(Long.getLong("mfgtool.tests.timeoutSeconds", 600) * 1000);
				System.out.println("MFGTOOL-TESTS: TIMEOUT, halting");
				Runtime.getRuntime().halt(3);
			} catch (InterruptedException e) {
				// finished in time
			}
		}, "mfgtool-tests-watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
		new Thread(() -> {
			runAll();
			System.out.println(passed + " passed, " + failures.size() + " failed");
			failures.forEach(f -> System.out.println("MFGTOOL-TESTS: FAILED " + f));
			ProbeApplication.exitCode = failures.isEmpty() ? 0 : 1;
			watchdog.interrupt();
			IWorkbench wb = PlatformUI.getWorkbench();
			wb.getDisplay().syncExec(() -> wb.close());
		}, "mfgtool-tests").start();
	}

	private void runAll() {
		test("open the MfgTool perspective", ImportChecks::perspective);
		test("import a profiles folder", ImportChecks::importWizard);
		test("pick project and profile", ConfigurationChecks::pickProjectAndProfile);
		test("pick a saved script or none", ConfigurationChecks::pickScriptOrNone);
		test("save the settings as a script", ConfigurationChecks::saveScript);
		test("run the command list on the boards", RunChecks::runOnBoards);
		test("open a serial console to a board", SerialChecks::serialConsole);
	}

	private void test(String name, Test t) {
		try {
			t.run();
			passed++;
			System.out.println("MFGTOOL-TESTS: PASS " + name);
		} catch (Throwable e) {
			failures.add(name + ": " + e);
			System.out.println("MFGTOOL-TESTS: FAIL " + name);
			e.printStackTrace(System.out);
		}
	}
}
