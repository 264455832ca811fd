/* Stand-in for CDT managedbuilder.core's internal ToolChain, which no registry serves. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

/**
 * Only holds id, name and builder, unlike CDT's full ToolChain.
 */
public class ToolChain implements IToolChain {

	private final String id;

	private final String name;

	private final IBuilder builder;

	public ToolChain(String id, String name, IBuilder builder) {
		this.id = id;
		this.name = name;
		this.builder = builder;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public IBuilder getBuilder() {
		return builder;
	}
}
