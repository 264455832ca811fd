/* Stand-in for CDT managedbuilder.core's internal Builder, which no registry serves. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;

public class Builder implements IBuilder {

	private final String name;

	private boolean managedBuildOn = true;

	public Builder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setManagedBuildOn(boolean on) {
		managedBuildOn = on;
	}
}
