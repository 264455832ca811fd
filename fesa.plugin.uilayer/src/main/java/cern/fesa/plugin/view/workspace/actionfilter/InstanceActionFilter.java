package cern.fesa.plugin.view.workspace.actionfilter;

import cern.fesa.plugin.view.workspace.model.FesaFile;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.IContributorResourceAdapter;

/**
 * Filter of the FESA Explorer nodes of instance files: answers the objectState test
 * fileType=instance of the menu contributions, and lets contributions made for files apply to the node.
 */
public class InstanceActionFilter implements IActionFilter, IContributorResourceAdapter {

	private static InstanceActionFilter singleton = new InstanceActionFilter();

	public static InstanceActionFilter getSingleton() {
		return singleton;
	}

	public boolean testAttribute(Object target, String name, String value) {
		return "fileType".equals(name) && "instance".equals(value);
	}

	public IResource getAdaptedResource(IAdaptable adaptable) {
		return ((FesaFile) adaptable).getFileHandle();
	}
}
