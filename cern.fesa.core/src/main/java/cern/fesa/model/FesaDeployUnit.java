/*
 * Model of a deploy unit (<DU>/src/<DU>.deploy): its name and version, the classes it deploys,
 * its client-notification threads and its concurrency layers.
 */
package cern.fesa.model;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class FesaDeployUnit extends FesaModel {

	private static final String ROOT = "deploy-unit";

	private static final String NAME_PATH = INFORMATION + "/deploy-unit-name";

	private static final String VERSION_PATH = INFORMATION + "/version";

	private static final String CLASS = "class";

	private static final String SCHEDULING = "scheduling";

	public FesaDeployUnit() {
	}

	@Override
	protected String getRootName() {
		return ROOT;
	}

	public String getDeployUnitName() {
		return getText(NAME_PATH);
	}

	public void setDeployUnitName(String name) {
		setText(NAME_PATH, name);
	}

	public String getDeployUnitVersion() {
		return getText(VERSION_PATH);
	}

	/**
	 * The deployed classes, with name, version and state; empty without a document.
	 */
	public List<FesaClass> getClasses() throws FesaException {
		List<FesaClass> classes = new ArrayList<FesaClass>();
		if (getXmlContent() != null) {
			for (Element c : getChildren(getXmlContent().getDocumentElement(), CLASS)) {
				classes.add(new FesaClass(getChildText(c, "class-name"), getChildText(c, "class-version"),
						FesaLabConstants.FESA_STATE_OPERATIONAL.equals(getChildText(c, "state"))));
			}
		}
		return classes;
	}

	public List<Element> getClientNotifications() {
		return getChildren(getElement(SCHEDULING, false), "client-notification");
	}

	public List<Element> getConcurrencyLayers() {
		return getChildren(getElement(SCHEDULING, false), "concurrency-layer");
	}

	/**
	 * An independent copy of this deploy unit named newName, with version major.minor.tiny.
	 */
	public FesaDeployUnit copy(String newName, int major, int minor, int tiny) {
		FesaDeployUnit copy = new FesaDeployUnit();
		copy.copyFrom(this);
		copy.setDeployUnitName(newName);
		copy.setText(VERSION_PATH, major + "." + minor + "." + tiny);
		return copy;
	}

	private static String getChildText(Element parent, String name) {
		Element child = getChild(parent, name);
		return child == null ? null : child.getTextContent().trim();
	}
}
