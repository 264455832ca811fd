/* Stand-in for CDT managedbuilder.core's IBuilder, which no registry serves. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {

	String getName();

	void setManagedBuildOn(boolean on);
}
