/* Stand-in for CDT managedbuilder.core's ManagedBuildManager, which no registry serves: the tool chains a
 * project can be given and the id of the data provider that keeps their configurations. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;

public class ManagedBuildManager {

	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";

	private static final IToolChain[] REAL_TOOL_CHAINS = {
			new ToolChain("cdt.managedbuild.toolchain.gnu.base", "Linux GCC", new Builder("Gnu Make Builder")),
			new ToolChain("cdt.managedbuild.toolchain.gnu.cross.base", "Cross GCC", new Builder("Gnu Make Builder")) };

	public static IToolChain[] getRealToolChains() {
		return REAL_TOOL_CHAINS.clone();
	}
}
