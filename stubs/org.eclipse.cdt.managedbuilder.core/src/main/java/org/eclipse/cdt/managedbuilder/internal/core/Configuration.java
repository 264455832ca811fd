/* Stand-in for CDT managedbuilder.core's internal Configuration, which no registry serves: a build
 * configuration of a tool chain, whose data CDT core stores with the project description. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDataFactory;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.core.runtime.CoreException;

public class Configuration {

	private final CDefaultConfigurationData data;

	private final IBuilder builder;

	public Configuration(ManagedProject project, ToolChain toolChain, String id, String name) throws CoreException {
		data = new CDefaultConfigurationData(id, name, CDataFactory.getDefault());
		data.initEmptyData();
		data.setDescription(toolChain.getName());
		builder = new Builder(toolChain.getBuilder().getName());
	}

	public IBuilder getEditableBuilder() {
		return builder;
	}

	public CConfigurationData getConfigurationData() {
		return data;
	}
}
