/*
 * Name and version of a class a design refers to (its parent class); both are "" when not given.
 */
package cern.fesa.model;

public class Header {

	private final String name;

	private final String version;

	Header(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
