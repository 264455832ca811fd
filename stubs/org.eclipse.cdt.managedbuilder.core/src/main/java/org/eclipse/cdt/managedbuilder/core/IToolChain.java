/* Stand-in for CDT managedbuilder.core's IToolChain, which no registry serves. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {

	String getId();

	String getName();

	IBuilder getBuilder();
}
