/*
 * Listens for Eclipse workspace resource changes and picks out the events whose resource is a
 * project.
 */
package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;

public class FesaResourceChangeListener implements IResourceChangeListener {

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// instanceof also rejects null, which getResource() returns for event types that carry no
		// single resource.
		if(event.getResource() instanceof IProject) {
			IProject member = (IProject)event.getResource();
		}
	}
}
