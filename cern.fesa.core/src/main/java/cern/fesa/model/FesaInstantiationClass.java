/*
 * Model of an instance file (*.instance in a FEC folder): the deploy unit it belongs to, its server
 * and, per class, the device instances and client notifications.
 */
package cern.fesa.model;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;

public class FesaInstantiationClass extends FesaModel {

	private static final String ROOT = "instantiation";

	private static final String CLASSES = "classes";

	private static final String CLIENT_NOTIFICATIONS = "client-notifications";

	public FesaInstantiationClass() {
	}

	@Override
	protected String getRootName() {
		return ROOT;
	}

	/**
	 * The schema of the FEC that the instance names (xsi:noNamespaceSchemaLocation, relative to the
	 * document), which types the values of the devices.
	 */
	@Override
	File getDocumentSchemaFile() {
		String location = getXmlContent().getDocumentElement().getAttributeNS(
				XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "noNamespaceSchemaLocation");
		String base = getXmlContent().getDocumentURI();
		try {
			URI uri = base == null ? new URI(location) : new URI(base).resolve(location);
			return location.length() == 0 || !"file".equals(uri.getScheme()) ? null : new File(uri);
		} catch (URISyntaxException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * One class per child element of the classes element, named by that element.
	 */
	public List<FesaClass> getClasses() throws FesaException {
		List<FesaClass> classes = new ArrayList<FesaClass>();
		for (Element c : getChildren(getElement(CLASSES, false), null)) {
			classes.add(new FesaClass(c.getNodeName(), null, false));
		}
		return classes;
	}

	/**
	 * null when the instance names no server.
	 */
	public String getServerName() throws FesaException {
		if (getXmlContent() == null) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		String serverName = getText(INFORMATION + "/server-name");
		return serverName == null || serverName.length() == 0 ? null : serverName;
	}

	/**
	 * Per class name, its client-notification elements in document order.
	 */
	public Map<String, List<Element>> getNotifications() {
		Map<String, List<Element>> notifications = new LinkedHashMap<String, List<Element>>();
		for (Element c : getChildren(getElement(CLASSES, false), null)) {
			notifications.put(c.getNodeName(), getChildren(getChild(c, CLIENT_NOTIFICATIONS), null));
		}
		return notifications;
	}

	/**
	 * Writes the deploy unit's name and version into the instance.
	 */
	public void setDeployUnit(FesaDeployUnit deployUnit) {
		setText(INFORMATION + "/deploy-unit-name", deployUnit.getDeployUnitName());
		setText(INFORMATION + "/deploy-unit-version", deployUnit.getDeployUnitVersion());
	}
}
