/*
 * Model of a class design (<Class>/src/<Class>.design). A class named by a deploy unit or an
 * instance has no document: it only carries the name, version and state given there.
 */
package cern.fesa.model;

import gsi.fesa.labcontrollayer.FesaLabConstants;

public class FesaClass extends FesaModel {

	private static final String ROOT = "class-design";

	private static final String NAME_PATH = INFORMATION + "/class-name";

	private static final String VERSION_PATH = INFORMATION + "/version";

	private static final String STATE_PATH = INFORMATION + "/state";

	private String name;

	private String version;

	private boolean operational;

	public FesaClass() {
	}

	FesaClass(String name, String version, boolean operational) {
		this.name = name;
		this.version = version;
		this.operational = operational;
	}

	@Override
	protected String getRootName() {
		return ROOT;
	}

	public String getName() {
		return getXmlContent() == null ? name : getText(NAME_PATH);
	}

	public void setName(String newName) {
		if (getXmlContent() == null) {
			name = newName;
		} else {
			setText(NAME_PATH, newName);
		}
	}

	/**
	 * "major.minor.tiny"
	 */
	public String getVersion() {
		return getXmlContent() == null ? version : getText(VERSION_PATH);
	}

	public boolean isOperational() {
		return getXmlContent() == null ? operational : FesaLabConstants.FESA_STATE_OPERATIONAL
				.equals(getText(STATE_PATH));
	}

	/**
	 * An independent copy of this class named newName, with version major.minor.tiny.
	 */
	public FesaClass copy(String newName, int major, int minor, int tiny) {
		FesaClass copy = new FesaClass(newName, major + "." + minor + "." + tiny, false);
		if (getXmlContent() != null) {
			copy.copyFrom(this);
			copy.setName(newName);
			copy.setText(VERSION_PATH, copy.version);
		}
		return copy;
	}
}
