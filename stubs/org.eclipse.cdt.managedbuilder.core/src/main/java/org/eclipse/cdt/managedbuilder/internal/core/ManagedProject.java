/* Stand-in for CDT managedbuilder.core's internal ManagedProject, which no registry serves: the project
 * description that its configurations belong to. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;

public class ManagedProject {

	public ManagedProject(ICProjectDescription description) {
	}
}
