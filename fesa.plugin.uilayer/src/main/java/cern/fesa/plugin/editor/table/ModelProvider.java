package cern.fesa.plugin.editor.table;

import cern.fesa.controllayer.FesaConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton holding the rows shown in the device instance table.
 */
public enum ModelProvider {
	INSTANCE;

	private List<FesaDeviceInstance> _instances;

	/**
	 * constructor
	 */
	private ModelProvider() {
		this._instances = new ArrayList<FesaDeviceInstance>();
	}

	/**
	 * @return - the instances list
	 */
	public List<FesaDeviceInstance> getInstances() {
		return this._instances;
	}

	/**
	 * get instances from nodeList
	 * 
	 * clears all old data from instances list first
	 * 
	 * @param nodes
	 *            - the nodes
	 * @return - the instances with the retrieved imformation from the nodes
	 */
	public List<FesaDeviceInstance> getInstances(NodeList nodes) {
		// The cleared list is replaced by a new one, so a list obtained earlier from
		// getInstances() is left empty rather than refilled.
		this._instances.clear();
		this._instances = retrieveNodes(nodes);
		return this._instances;
	}

	/**
	 * set the given value for the given element for each retrieved instance
	 * 
	 * @param element
	 *            - the element
	 * @param value
	 *            - the value
	 * @return - true if value could be set
	 */
	public boolean setValueForAllInstances(String element, String value) {
		FesaDeviceInstance instance;
		boolean changed = false;
		// Returns false only when there are no instances.
		for (Integer i = 0; i < this._instances.size(); i++) {
			instance = this._instances.get(i);
			instance.set(element, value, null);
			this._instances.set(i, instance);
			changed = true;
		}
		return changed;
	}

	/**
	 * set the given value for the given element for each the selected instances
	 * 
	 * @param indices
	 * @param element
	 * @param value
	 * @return - true if instance could set
	 */
	public boolean setValueForSelectedInstances(
			int[] indices, String element, String value) {
		FesaDeviceInstance instance;
		boolean changed = false;
		for (Integer i = 0; i < this._instances.size(); i++) {
			// Indices beyond the list size are ignored; a duplicated index just sets the same
			// value twice.
			for (Integer j = 0; j < indices.length; j++) {
				if (i == indices[j]) {
					instance = this._instances.get(i);
					instance.set(element, value, null);
					this._instances.set(i, instance);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * returns the column headers if the entered data is consistent or null if
	 * null, the editor should offer a possibility to set the value for all
	 * instances
	 * 
	 * @return - a string array with all column headers
	 */
	public List<String> getColumnNames() {
		Set<String> elementNames;
		List<String> columnNames = null;
		// Returns null when rows differ in their element sets or when there are no rows, since
		// checkDataConsistency is then false and get(0) is never reached.
		if (this._instances != null && checkDataConsistency()) {
			elementNames = this._instances.get(0).getElements();
			columnNames = (new ArrayList<String>(elementNames));
		}
		return columnNames;
	}

	/**
	 * compares all instances if they have the same elements in the same order
	 * 
	 * @return - true if data is consistent
	 */
	public boolean checkDataConsistency() {
		FesaDeviceInstance inst;
		FesaDeviceInstance inst1;
		boolean bc = false;
		// Zero rows are inconsistent, one row always consistent; with more, each row is compared
		// with the next.
		if (this._instances.size() == 1)
			return true;
		else if (this._instances.size() > 1) {
			for (int i = 0; i < this._instances.size() - 1; i++) {
				inst = this._instances.get(i);
				Set<String> keys = inst.getElements();
				inst1 = this._instances.get(i + 1);
				Set<String> keys1 = inst1.getElements();
				// Set equality ignores order, so rows with the same elements in different orders
				// still pass.
				if (!keys.equals(keys1)) {
					return false;
				}
				bc = true;
			}
			return bc;
		} else
			return bc;
	}

	/**
	 * retrieves all nodes and save them into instances list
	 * 
	 * @param nodes
	 *            - the nodes
	 * @return - a list with the instances
	 */
	private List<FesaDeviceInstance> retrieveNodes(NodeList nodes) {
		List<FesaDeviceInstance> instances = new ArrayList<FesaDeviceInstance>();
		for (int c = 0; c < nodes.getLength(); c++) {
			Node instanceNode = nodes.item(c);
			FesaDeviceInstance instance;
			try {
				// A node without the name attribute throws NullPointerException here, which the
				// DOMException handler does not catch.
				String name = instanceNode.getAttributes()
						.getNamedItem(FesaConfigurator.getInstance().getFesaNameAttribute())
						.getNodeValue();
				instance = new FesaDeviceInstance(name, instanceNode);
				if (instanceNode.hasChildNodes()) {
					NodeList configNode = instanceNode.getChildNodes();
					for (int i = 0; i < configNode.getLength(); i++) {
						Node innerNode = configNode.item(i);
						if (innerNode.hasChildNodes()) {
							NodeList elements = innerNode.getChildNodes();
							/*
							 * find between inner nodes for xml:elements
							 */
							for (int y = 0; y < elements.getLength(); y++) {
								Node element = elements.item(y);
								// Skips text and comment nodes between elements.
								if (element instanceof ElementImpl) {
									String n = element.getNodeName();
									String e = "not found";
									Node node = null;
									/*
									 * if node has attributes, search the list
									 * for attribute nodes
									 */
									if (element.hasAttributes()) {
										NamedNodeMap cnodes = element
												.getAttributes();
										String nodeWithAttributes = element
												.getNodeName();
										for (int k = 0; k < cnodes.getLength(); k++) {
											// Attributes other than the value attribute become
											// columns named "element.attribute", e.g.
											// "timing.unit".
											if (!cnodes
													.item(k)
													.getNodeName()
													.equals(FesaConfigurator.getInstance().getFesaValueAttribute())) {
												String attribute = cnodes.item(k)
														.getNodeName();
												String val = cnodes.item(k)
														.getNodeValue();
												String tableEntry = nodeWithAttributes
														+ "." + attribute;
												instance.set(tableEntry, val,
														cnodes.item(k));
											} else {
												// The value attribute is stored under the bare
												// element name with the attribute node, so edits can
												// be written back to it.
												node = element
														.getAttributes()
														.getNamedItem(FesaConfigurator.getInstance().getFesaValueAttribute());
												e = node.getNodeValue();
												instance.set(n, e, node);
											}
										}
									} else {
										/*
										 * if xml:elements has child nodes, find
										 * xml:value
										 */
										if (element.hasChildNodes()) {
											NodeList nl = element
													.getChildNodes();
											String nodeWithAttributes = element
													.getNodeName();
											for (int k = 0; k < nl.getLength(); k++) {
												if (nl.item(k) instanceof ElementImpl) {
													if (nl.item(k)
															.getNodeName()
															.equals(FesaConfigurator.getInstance().getFesaValueAttribute())) {
														String val = nl.item(k)
																.getTextContent();
														// A child element holding the value becomes the
														// column "element.value", storing the child element
														// as node.
														String tableEntry = nodeWithAttributes
																+ "."
																+ FesaConfigurator.getInstance().getFesaValueAttribute();
														instance.set(
																tableEntry,
																val, nl.item(k));
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// A row is added only when its whole scan completes; a DOMException drops that row
				// and processing continues with the next.
				instances.add(instance);
			} catch (DOMException e) {
				e.printStackTrace();
			}
		}
		return instances;
	}

	public void clearInstances() {
		this._instances.clear();
	}

}
