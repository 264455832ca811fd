/* Stand-in for CDT make.core's internal MakeTargetManager, which no registry serves: the make targets of
 * each C/C++ project, kept for the session. A target name is unique in its container. */
package org.eclipse.cdt.make.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MakeTargetManager implements IMakeTargetManager {

	public static final String MAKE_TARGET_BUILDER_ID = "org.eclipse.cdt.build.MakeTargetBuilder";

	/**
	 * Targets live only in this map for the session; CDT's manager also writes them to the
	 * project's settings and notifies listeners.
	 */
	private final Map<IContainer, List<IMakeTarget>> targets = new HashMap<IContainer, List<IMakeTarget>>();

	public String[] getTargetBuilders(IProject project) {
		try {
			// An open project with the C nature is all this stub checks; CDT instead looks for
			// registered target builders in the project's build spec.
			if (project.isOpen() && project.hasNature(CProjectNature.C_NATURE_ID)) {
				return new String[] { MAKE_TARGET_BUILDER_ID };
			}
		} catch (CoreException e) {
			// a project whose natures can't be read has no target builder
		}
		return new String[0];
	}

	public IMakeTarget createTarget(IProject project, String name, String targetBuilderID) throws CoreException {
		if (!MAKE_TARGET_BUILDER_ID.equals(targetBuilderID)) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.make.core", "Unknown target builder " + targetBuilderID));
		}
		return new MakeTarget(name);
	}

	public synchronized void addTarget(IContainer container, IMakeTarget target) throws CoreException {
		List<IMakeTarget> list = targets.get(container);
		if (list == null) {
			list = new ArrayList<IMakeTarget>();
			targets.put(container, list);
		}
		for (IMakeTarget existing : list) {
			if (existing.getName().equals(target.getName())) {
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.make.core", "Target exists: " + target.getName()));
			}
		}
		list.add(target);
	}

	public synchronized IMakeTarget[] getTargets(IContainer container) {
		List<IMakeTarget> list = targets.get(container);
		return list == null ? new IMakeTarget[0] : list.toArray(new IMakeTarget[list.size()]);
	}
}
