package cern.fesa.plugin.view.workspace.actionfilter;

import cern.fesa.plugin.view.workspace.model.FesaFile;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.IContributorResourceAdapter;

/**
 * Filter of the FESA Explorer nodes of deploy files: answers the objectState test
 * fileType=deploy of the menu contributions, and lets contributions made for files apply to the node.
 */
public class DeployActionFilter implements IActionFilter, IContributorResourceAdapter {

	private static DeployActionFilter singleton = new DeployActionFilter();

	public static DeployActionFilter getSingleton() {
		return singleton;
	}

	public boolean testAttribute(Object target, String name, String value) {
		return "fileType".equals(name) && "deploy".equals(value);
	}

	public IResource getAdaptedResource(IAdaptable adaptable) {
		return ((FesaFile) adaptable).getFileHandle();
	}
}
