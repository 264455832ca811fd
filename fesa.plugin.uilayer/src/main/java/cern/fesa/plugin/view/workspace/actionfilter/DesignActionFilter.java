package cern.fesa.plugin.view.workspace.actionfilter;

import cern.fesa.plugin.view.workspace.model.FesaFile;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.IContributorResourceAdapter;

/**
 * Filter of the FESA Explorer nodes of design files: answers the objectState test
 * fileType=design of the menu contributions, and lets contributions made for files apply to the node.
 */
public class DesignActionFilter implements IActionFilter, IContributorResourceAdapter {

	private static DesignActionFilter singleton = new DesignActionFilter();

	public static DesignActionFilter getSingleton() {
		return singleton;
	}

	public boolean testAttribute(Object target, String name, String value) {
		return "fileType".equals(name) && "design".equals(value);
	}

	public IResource getAdaptedResource(IAdaptable adaptable) {
		return ((FesaFile) adaptable).getFileHandle();
	}
}
