/* Stand-in for CDT make.core's internal MakeTarget, which no registry serves. */
package org.eclipse.cdt.make.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.make.core.IMakeTarget;

public class MakeTarget implements IMakeTarget {

	private final String name;

	private final Map<String, String> buildAttributes = new HashMap<String, String>();

	private boolean useDefaultBuildCmd = true;

	public MakeTarget(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setUseDefaultBuildCmd(boolean useDefault) {
		useDefaultBuildCmd = useDefault;
	}

	/**
	 * Attributes live only in this map; CDT's MakeTarget also has its manager save and announce
	 * each change.
	 */
	public void setBuildAttribute(String attribute, String value) {
		buildAttributes.put(attribute, value);
	}

	public String getBuildAttribute(String attribute, String defaultValue) {
		String value = buildAttributes.get(attribute);
		return value != null ? value : defaultValue;
	}
}
