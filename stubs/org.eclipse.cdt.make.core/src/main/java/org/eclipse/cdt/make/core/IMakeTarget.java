/* Stand-in for CDT make.core's IMakeTarget, which no registry serves. */
package org.eclipse.cdt.make.core;

public interface IMakeTarget {

	String BUILD_TARGET = "org.eclipse.cdt.make.core.buildTarget";

	String getName();

	void setUseDefaultBuildCmd(boolean useDefault);

	void setBuildAttribute(String name, String value);

	String getBuildAttribute(String name, String defaultValue);
}
