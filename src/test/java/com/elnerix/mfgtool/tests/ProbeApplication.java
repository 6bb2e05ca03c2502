package com.elnerix.mfgtool.tests;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Runs the IDE application org.eclipse.ui.ide.workbench. While it runs, StartupProbe runs the tests
 * and closes the workbench; start() then returns their exit code, which the launcher exits with.
 */
public class ProbeApplication implements IApplication {
	static volatile boolean active;
	static volatile Integer exitCode; // set by StartupProbe

	@Override
	public Object start(IApplicationContext context) throws Exception {
		active = true;
		IExtension ext = Platform.getExtensionRegistry().getExtension(
				"org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench");
		IConfigurationElement run = ext.getConfigurationElements()[0].getChildren("run")[0];
		IApplication ide = (IApplication) run.createExecutableExtension("class");
		ide.start(context);
		return exitCode != null ? exitCode : Integer.valueOf(4); // 4: workbench closed before the tests finished
	}

	@Override
	public void stop() {
	}
}
