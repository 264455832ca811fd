/* Stand-in for CDT make.core's MakeCorePlugin, which no registry serves: it hands out the make target manager. */
package org.eclipse.cdt.make.core;

import org.eclipse.cdt.make.internal.core.MakeTargetManager;

public class MakeCorePlugin {

	private static final MakeCorePlugin PLUGIN = new MakeCorePlugin();

	private final IMakeTargetManager targetManager = new MakeTargetManager();

	public static MakeCorePlugin getDefault() {
		return PLUGIN;
	}

	public IMakeTargetManager getTargetManager() {
		return targetManager;
	}
}
