package cern.fesa.plugin.editor.table;

import cern.fesa.controllayer.FesaConfigurator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * One table row: element names mapped to their value and DOM node, kept in insertion order so rows
 * can be compared column by column.
 */
public class FesaDeviceInstance {

	private class NodeStorage {

		private String _element;
		private String _value;
		private Node _node;

		public NodeStorage(String element, String value, Node node) {
			set_element(element);
			set_value(value);
			set_node(node);
		}

		public void set_element(String element) {
			this._element = element;
		}

		public void set_value(String value) {
			this._value = value;
		}

		public void set_node(Node node) {
			this._node = node;
		}

		public Node get_node() {
			return _node;
		}

	}

	/**
	 * LinkedHashMap keeps first-insertion order; replacing an existing key keeps its position.
	 */
	Map<String, NodeStorage> _map = new LinkedHashMap<String, NodeStorage>();

	/**
	 * set for each elements the value and the according node
	 * 
	 * if node null, just set the value for the according element
	 * 
	 * @param element
	 *            - the element
	 * @param value
	 *            - the value
	 * @param node
	 *            - the node
	 */
	public void set(String element, String value, Node node) {
		// With a null node, an existing entry keeps its node and only the value changes; any other
		// call replaces the entry, including with a null node for a new key.
		if (_map.containsKey(element) && node == null) {
			NodeStorage ns = _map.get(element);
			ns.set_element(element);
			ns.set_value(value);
			_map.put(element, ns);
		} else
			_map.put(element, new NodeStorage(element, value, node));
	}

	/**
	 * get value for the given element
	 * 
	 * @param element
	 *            - the element
	 * @return - the value
	 */
	public String getValue(String element) {
		// Throws NullPointerException for an element that was never set.
		return _map.get(element)._value;
	}

	/**
	 * get the node stored for the given element
	 * 
	 * @param element
	 *            - the element
	 * @return - the node, or null if no element is stored
	 */
	public Node getNode(String element) {
		// Only an empty map yields null; an unknown element in a non-empty map throws
		// NullPointerException.
		if (!_map.isEmpty()) {
			return _map.get(element).get_node();
		}
		return null;
	}

	/**
	 * get node of instance for which the devices belongs
	 * 
	 * @return - the instance node
	 */
	public Node getInstanceNode() {
		return _map.get(FesaConfigurator.getInstance().getFesaInstance()).get_node();
	}

	/**
	 * @param name
	 *            - value of FesaInstance element
	 * @param node
	 *            - node of FesaInstance
	 */
	public FesaDeviceInstance(String name, Node node) {
		_map.clear();
		// The FesaInstance entry is always the first key, so it is the first column of every row.
		_map.put(FesaConfigurator.getInstance().getFesaInstance(), new NodeStorage(FesaConfigurator.getInstance().getFesaInstance(), name, node));
	}

	public Set<String> getElements() {
		return _map.keySet();
	}

	public int getSize() {
		return _map.size();
	}

	public void clearMap() {
		_map.clear();

	}

}
