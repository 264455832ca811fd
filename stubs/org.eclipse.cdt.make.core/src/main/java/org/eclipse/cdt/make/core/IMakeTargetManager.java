/* Stand-in for CDT make.core's IMakeTargetManager, which no registry serves. */
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Declares fewer methods than CDT's, which also has removeTarget.
 */
public interface IMakeTargetManager {

	String[] getTargetBuilders(IProject project);

	IMakeTarget createTarget(IProject project, String name, String targetBuilderID) throws CoreException;

	void addTarget(IContainer container, IMakeTarget target) throws CoreException;

	IMakeTarget[] getTargets(IContainer container) throws CoreException;
}
