package cern.fesa.plugin.editor.table;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.autocomplete.FesaDesignAutocompletionHandler;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Table page of the FESA editor showing the device instances.
 */
public class FesaTableEditorPage extends TableViewer implements IDesignViewer {

	private Table table = null;

	private FesaEditor editor = null;

	private TableItem itemClicked = null;

	private Point pointClicked = null;

	/** Indicates the main xml node in FESA design model in table format */
	private String title = FesaConfigurator.getInstance().getFesaInstance();

	FesaDesignAutocompletionHandler handler = new FesaDesignAutocompletionHandler();

	private int deployInstanceIndex;

	/** Counts the Add operations for copy instance action */
	private int copyAddCounter = 0;

	private String className;
	public static Logger LOGGER = Logger.getLogger(FesaTableEditorPage.class);

	/**
	 * Returns the index of the device instance to be deployed
	 */
	public int getInstanceIndex() {
		return deployInstanceIndex;
	}

	/**
	 * Sets the index of the device instance to be deployed
	 */
	public void setInstanceIndex(int instanceIndex) {
		deployInstanceIndex = instanceIndex;
	}

	/**
	 * Class for the content provider of the table viewer.
	 */
	private class FesaContentProvider extends ArrayContentProvider
			implements IContentProvider {

		public FesaContentProvider() {
			super();
		}

		@Override
		public void dispose() {
			super.dispose();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

			// When the viewer is refreshed with a null input while a NodeList was shown, the old
			// input is kept, so the columns are rebuilt from it instead of the table being
			// emptied.
			if (viewer instanceof TableViewer && newInput == null
					&& oldInput instanceof NodeList) {
				newInput = oldInput;
			}
			updateContents(viewer, oldInput, newInput);

		}

		private void updateContents(Viewer viewer, Object oldInput,
				Object newInput) {

			if (newInput != null) {
				try {
					List<String> columnNames = retrieveColumnNames();
					if (columnNames != null && !columnNames.isEmpty()) {
						// Display all attributes of FESA design model edited
						// in the form of table
						displayTable(viewer, columnNames);
						initContextMenu(viewer);
					}

				} catch (FesaException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}

		/**
		 * Displays the FESA design model in the form of table (separate column
		 * for every attribute) Displays table and sets columns names
		 */
		private void displayTable(Viewer viewer, List<String> columnNames) {

			if (viewer == null || columnNames.isEmpty() || columnNames == null) {
				return;
			}

			TableViewer tableViewer = (TableViewer) viewer;

			// dispose columns if already created
			while (tableViewer.getTable().getColumns().length > 0) {
				tableViewer.getTable().getColumns()[0].dispose();
			}

			// clean table
			cleanTable();

			createColumns(tableViewer, columnNames);

			// apply table design and column widths
			table = tableViewer.getTable();
			setTableDesign();
			packTable();

		}

		/**
		 * Creates columns for the given table and sets name for every column
		 */
		private void createColumns(TableViewer tableViewer,
				List<String> columnNames) {

			// one column per attribute, each with label and editing support
			for (int i = 0; i < columnNames.size(); i++) {
				// Every column starts 120 pixels wide; packTable later resizes it to fit its
				// content.
				TableViewerColumn tableColumn = createTableViewerColumn(tableViewer, columnNames.get(i), 120);
				final String columnName = columnNames.get(i);
				tableColumn.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {

						if (element instanceof FesaDeviceInstance) {
							FesaDeviceInstance f = (FesaDeviceInstance) element;
							return f.getValue(columnName);
						}
						return null;
					}
				});
				tableColumn.setEditingSupport(new BasicEditingSupport(tableViewer, columnName));

			}

		}

		/**
		 * Creates a resizable, movable column with the given title and width
		 */
		private TableViewerColumn createTableViewerColumn(TableViewer viewer,
				String title, int bound) {

			final TableViewerColumn viewerColumn = new TableViewerColumn(
					viewer, SWT.NONE);
			final TableColumn column = viewerColumn.getColumn();
			column.setText(title);
			column.setWidth(bound);
			column.setResizable(true);
			column.setMoveable(true);

			return viewerColumn;
		}

	}

	/**
	 * Sets the editing support for all columns of the table
	 */
	public class BasicEditingSupport extends EditingSupport {
		private final TableViewer viewer;
		private String _element;
		private String _attribute;
		private String _columnname;

		public BasicEditingSupport(TableViewer viewer, String columnname) {
			super(viewer);
			this.viewer = viewer;
			_columnname = columnname;

			// The column name is split at its first dot. If the value attribute were "value", then
			// "timing.unit" gives element "timing" and attribute "unit", while "timing.value"
			// keeps the whole name as the element and leaves the attribute null.
			if (columnname.contains(".")) {
				int pos = columnname.indexOf(".");
				String sub = columnname.substring(pos + 1, columnname.length());
				if (!sub
						.equals(FesaConfigurator.getInstance().getFesaValueAttribute())) {
					// A leading dot fails the pos > 0 check, so a name like ".x" leaves both
					// element and attribute null.
					if (pos > 0 && pos < columnname.length()) {
						_element = columnname.substring(0, pos);
						_attribute = sub;
					}
				} else {
					_element = columnname;
					_attribute = null;
				}
			} else {
				_element = columnname;
				_attribute = null;
			}
		}

		@Override
		protected CellEditor getCellEditor(Object element) {

			// Attribute nodes take their editor from the autocompletion handler's descriptor and
			// element nodes get a plain text editor. A missing node or any other node type returns
			// null, and then the cell cannot be edited.
			Node node = ((FesaDeviceInstance) element).getNode(_columnname);

			if (node != null) {
				if (node instanceof AttrImpl) {
					// the autocompletion handler's property descriptor provides the cell editor
					IPropertyDescriptor propertyDescriptor = handler
							.createPropertyDescriptor(node);
					if (propertyDescriptor != null) {
						return propertyDescriptor.createPropertyEditor(viewer.getTable());
					}
				} else if (node instanceof ElementImpl) {
					return new TextCellEditor(viewer.getTable());
				}
			}

			return null;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			String value = "";

			// With no attribute, the cell value is read by element name alone; otherwise it is
			// read by the full "element.attribute" column name.
			if (_attribute == null) {
				value = ((FesaDeviceInstance) element).getValue(_element);
			} else {
				value = ((FesaDeviceInstance) element)
						.getValue(_columnname);
			}

			// value: this name is shown in each cell
			return value;
		}

		@Override
		protected void setValue(Object element, Object value) {

			if (_attribute == null) {
				// Editing the title column renames the instance, so the configured name attribute
				// is written rather than a child value.
				if (_columnname.equals(title)) {
					populateChangesToDocument(((FesaDeviceInstance) element),
							_element, FesaConfigurator.getInstance()
									.getFesaNameAttribute(),
							String.valueOf(value));
					((FesaDeviceInstance) element).set(_columnname,
							String.valueOf(value), null);
				} else {
					// An empty attribute makes populateChangesToDocument address the node by
					// element name alone.
					populateChangesToDocument(((FesaDeviceInstance) element),
							_element, "", String.valueOf(value));
					((FesaDeviceInstance) element).set(_element,
							String.valueOf(value), null);
				}

			} else {
				populateChangesToDocument(((FesaDeviceInstance) element),
						_element, _attribute, String.valueOf(value));
				((FesaDeviceInstance) element).set(_columnname,
						String.valueOf(value), null);

			}

			// Refresh so the label providers re-read the values just stored in the instance.
			viewer.refresh();
		}
	}

	/**
	 * Creates the table viewer page
	 * 
	 * @param parent
	 *            the parent composite
	 */
	public FesaTableEditorPage(Composite parent) {
		// SWT.MULTI allows several rows to be selected, which "Use value for all selected
		// instances" reads through getSelectionIndices.
		super(parent, SWT.MULTI | SWT.FULL_SELECTION);

		table = getTable();
		setTableDesign();

		setContentProvider(new FesaContentProvider());

		table.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// The last mouse-down point and row are kept for the context menu actions. A click
				// on empty space leaves itemClicked null, and the actions then do nothing or fall
				// back.
				pointClicked = new Point(event.x, event.y);
				itemClicked = table.getItem(pointClicked);
				if (itemClicked == null) {
					return;
				}
			}
		});

	}

	/**
	 * Makes the table header and grid lines visible
	 */
	private void setTableDesign() {
		// displays table lines
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	public ISelectionProvider getSelectionProvider() {
		return this;
	}

	public String getTitle() {
		return "Device instances";
	}

	public void setDocument(IDocument document) {
	}

	public FesaEditor getFesaEditor() {
		return editor;
	}

	public void setFesaEditor(FesaEditor editor) {
		// The editor can be set only once; later calls are ignored.
		if (this.editor == null) {
			this.editor = editor;
		}
	}

	private void initContextMenu(final Viewer viewer) {
		MenuManager manager = new MenuManager();
		// A new menu is created and attached each time the contents are updated.
		viewer.getControl().setMenu(manager.createContextMenu(viewer.getControl()));

		manager.add(new Action("Use value for all instances") {
			@Override
			public void run() {
				viewer.refresh();

				if (itemClicked == null || pointClicked == null) {
					return;
				}
				// The action looks for the column whose cell bounds contain the recorded click
				// point, and applies only that column's value.
				for (int i = 0; i < table.getColumnCount(); i++) {
					Rectangle rect = itemClicked.getBounds(i);
					if (rect.contains(pointClicked)) {

						// The row under the click point decides which cell text is propagated.
						TableItem item = table.getItem(pointClicked);
						int rowIndex = table.indexOf(item);

						try {
							setTableColumnItems(rowIndex, i, itemClicked.getText(i));
						} catch (FesaException e) {
							LOGGER.error(e.getMessage(), e);
						}
						// the change has rebuilt the table: the clicked row item is disposed
						break;
					}
				}
			}
		});

		manager.add(new Action("Use value for all selected instances") {
			@Override
			public void run() {
				viewer.refresh();

				if (itemClicked == null || pointClicked == null) {
					return;
				}

				for (int i = 0; i < table.getColumnCount(); i++) {
					Rectangle rect = itemClicked.getBounds(i);
					if (rect.contains(pointClicked)) {

						TableItem item = table.getItem(pointClicked);
						int rowIndex = table.indexOf(item);
						// The selected rows are captured here; only those instances receive the
						// value.
						int[] rowIndices = table.getSelectionIndices();

						try {
							setTableColumnItems(rowIndices, rowIndex, i, itemClicked.getText(i));
						} catch (FesaException e) {
							LOGGER.error(e.getMessage(), e);
						}
						break;
					}
				}
			}
		});

		manager.add(new Action("Copy instance") {
			@Override
			public void run() {
				viewer.refresh();
				// The column count comes from the first instance: with no instance there is nothing
				// to copy.
				if (ModelProvider.INSTANCE.getInstances().isEmpty()) {
					return;
				}
				int nofColumns = ModelProvider.INSTANCE.getInstances().get(0)
						.getElements().size();
				int rowIndex = 0;

				if (itemClicked == null || pointClicked == null) {
					// With no recorded click, the last row is selected and copied.
					table.setSelection(table.getItems().length - 1);
					rowIndex = table.getSelectionIndex();
					copyInstance(rowIndex);
					return;
				}

				// This copies the selected row, not necessarily the one that was clicked.
				for (int i = 0; i < nofColumns; i++) {
					Rectangle rect = itemClicked.getBounds(i);
					if (rect.contains(pointClicked)) {
						rowIndex = table.getSelectionIndex();
						copyInstance(rowIndex);
						break;
					}
				}

			}
		});
		manager.add(new Action("Remove instance") {
			@Override
			public void run() {
				viewer.refresh();
				if (ModelProvider.INSTANCE.getInstances().isEmpty()) {
					return;
				}
				int nofColumns = ModelProvider.INSTANCE.getInstances().get(0)
						.getElements().size();
				int rowIndex = 0;

				if (itemClicked == null || pointClicked == null) {
					return;
				}

				for (int i = 0; i < nofColumns; i++) {
					Rectangle rect = itemClicked.getBounds(i);
					if (rect.contains(pointClicked)) {
						rowIndex = table.getSelectionIndex();
						deleteInstance(rowIndex);
						break;
					}
				}

			}
		});

	}

	/**
	 * Inserts a copy of the instance node of the given row right after the
	 * original node in the FESA document, with a numbered name
	 */
	private void copyInstance(int rowIndex) {
		FesaDeviceInstance instance;
		// Out-of-range rows and an empty model are ignored.
		if ((ModelProvider.INSTANCE.getInstances().size() > 0)
				&& (rowIndex < ModelProvider.INSTANCE.getInstances().size())) {
			instance = ModelProvider.INSTANCE.getInstances().get(rowIndex);

			String xpath = buildXPathForInstance(instance);
			try {
				Node node = XPathAPI.selectSingleNode(getTmpDocument()
						.getDocumentElement(), xpath);

				if (node != null) {
					Element element = (Element) node;
					Element copiedElement = (Element) element
							.cloneNode(true);
					String name = copiedElement.getAttribute(FesaConfigurator.getInstance()
							.getFesaNameAttribute());

					// The counter grows across every copy made during this page's lifetime.
					// Copying "dev" twice yields "dev1" and then "dev2"; copying "dev1" next
					// yields "dev13".
					copyAddCounter++;
					copiedElement.setAttribute(FesaConfigurator.getInstance()
							.getFesaNameAttribute(),
							name + String.valueOf(copyAddCounter));
					// insertBefore with a null next sibling appends, so the copy always lands
					// directly after the original.
					element.getParentNode().insertBefore(copiedElement,
							element.getNextSibling());
				}

			} catch (FesaPluginException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (DOMException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (FesaException e) {
				LOGGER.error(e.getMessage(), e);
			}

		}

	}

	/**
	 * Removes the instance of the given row from the model and searches and
	 * removes the corresponding node from the FESA document
	 */
	private void deleteInstance(int rowIndex) {
		if ((ModelProvider.INSTANCE.getInstances().size() > 0)
				&& (rowIndex < ModelProvider.INSTANCE.getInstances().size())) {

			FesaDeviceInstance instance = ModelProvider.INSTANCE.getInstances()
					.get(rowIndex);
			// The model entry is removed before the document is searched, so the row is dropped
			// from the model even when no matching node is found.
			ModelProvider.INSTANCE.getInstances().remove(rowIndex);

			String xpath = buildXPathForInstance(instance);

			try {
				Node node = XPathAPI.selectSingleNode(getTmpDocument()
						.getDocumentElement(), xpath);

				if (node != null) {

					Element element = (Element) node;
					Element parent = (Element) element.getParentNode();
					parent.removeChild(element);
				} else {
					LOGGER.error("Instance " + xpath + "could not be removed.");
				}
			} catch (FesaPluginException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Builds the xpath for the selected instance
	 */
	private String buildXPathForInstance(FesaDeviceInstance instance) {
		if (instance != null) {
			String xpath = null;

			String name = instance.getValue(title);

			// Only "']" is appended after the name, so getFesaAtNameAttribute must supply the
			// opening of the name predicate, up to and including the opening quote.
			xpath = FesaUtils.getPath(instance
					.getInstanceNode());
			xpath += FesaConfigurator.getInstance().getFesaAtNameAttribute();
			xpath += name;
			xpath += "']";
			return xpath;
		}
		return null;
	}

	/**
	 * Applies the given value to the given column of all instances
	 * 
	 * @param newText
	 *            the text to apply to the column of every instance
	 */
	private void setTableColumnItems(int rowIndex, int columnIndex, String newText) throws FesaException {

		TableItem[] tableItems = table.getItems();

		try {
			String elementName = tableItems[rowIndex].getText();
			String columnName = table.getColumn(columnIndex).getText();

			String element = null;
			String attribute = null;
			// The name is split at its first dot; a column name without a dot targets the
			// element's value attribute.
			if (columnName.contains(".")) {
				int pos = columnName.indexOf(".");
				element = columnName.substring(0, pos);
				attribute = columnName.substring(pos + 1, columnName.length());
			} else {
				element = columnName;
				attribute = FesaConfigurator.getInstance().getFesaValueAttribute();
			}

			// The model is updated first; the document is written afterwards by one of the
			// branches below.
			if (changeAttributeValues(columnName, element, attribute, newText)) {
				editor.setFocus();
			}

			// The title column writes the name attribute. A dot-free column writes the value
			// attribute and an "element.attribute" column that attribute. An "element.value" column
			// is written as a child element named after the value attribute.
			if (columnName.equals(title)) {
				if (populateChangesToDocumentAllElements(elementName, columnName,
						FesaConfigurator.getInstance().getFesaNameAttribute(), "",
						newText)) {
					editor.setFocus();
				}
			} else if (!columnName.endsWith("." + FesaConfigurator.getInstance().getFesaValueAttribute())) {
				if (populateChangesToDocumentAllElements(elementName, element, attribute, "",
						newText)) {
					editor.setFocus();
				}
			} else {
				if (populateChangesToDocumentAllElements(elementName,
						element, "", FesaConfigurator.getInstance()
								.getFesaValueAttribute(), newText)) {
					editor.setFocus();
				}
			}
		} catch (FesaPluginException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	private void setTableColumnItems(int[] rowIndices, int rowIndex, int columnIndex, String newText) throws FesaException {

		TableItem[] tableItems = table.getItems();

		try {
			String elementName = tableItems[rowIndex].getText();
			String columnName = table.getColumn(columnIndex).getText();

			String element = null;
			String attribute = null;
			if (columnName.contains(".")) {
				int pos = columnName.indexOf(".");
				element = columnName.substring(0, pos);
				attribute = columnName.substring(pos + 1, columnName.length());
			} else {
				element = columnName;
				attribute = FesaConfigurator.getInstance().getFesaValueAttribute();
			}

			// The names are read from the model under the configured instance key, before the model
			// takes the new value, and are used to pick the matching document nodes.
			String[] selectedInstanceNames = new String[rowIndices.length];
			for (int i = 0; i < rowIndices.length; i++) {
				selectedInstanceNames[i] = (ModelProvider.INSTANCE.getInstances().get(rowIndices[i])).getValue(FesaConfigurator.getInstance().getFesaInstance());
			}

			if (changeAttributeValuesSelectedInstances(rowIndices, columnName, element, attribute, newText)) {
				editor.setFocus();
			}

			if (columnName.equals(title)) {
				if (populateChangesToDocumentSelectedElements(selectedInstanceNames, columnName,
						FesaConfigurator.getInstance().getFesaNameAttribute(), "", newText)) {
					editor.setFocus();
				}
			} else if (!columnName.endsWith("." + FesaConfigurator.getInstance().getFesaValueAttribute())) {
				if (populateChangesToDocumentSelectedElements(selectedInstanceNames, element,
						attribute, "", newText)) {
					editor.setFocus();
				}
			} else {
				if (populateChangesToDocumentSelectedElements(selectedInstanceNames, element, "",
						FesaConfigurator.getInstance().getFesaValueAttribute(), newText)) {
					editor.setFocus();
				}
			}
		} catch (FesaPluginException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Writes an edited cell value to the corresponding node of the instance
	 */
	private Boolean populateChangesToDocument(FesaDeviceInstance instance, String elementName, String attribute, String newText) {

		Boolean changeIndicator = false;
		String nodename = null;

		// Empty, "name" and "value" attributes address the node by element name alone. Every other
		// attribute uses the "element.attribute" key that column names use.
		if (!attribute.isEmpty() && !attribute.equals("name") && !attribute.equals("value")) {
			nodename = elementName + "." + attribute;
		} else {
			nodename = elementName;
		}

		Node node = instance.getNode(nodename);

		try {

			if ((node instanceof AttrImpl)
					&& (!node.getNodeValue().equals(newText))) {
				node.setNodeValue(newText);
				changeIndicator = true;
			}

			if (node instanceof ElementImpl) {

				if (!attribute.isEmpty() && node.hasAttributes()) {
					// The element must carry the named attribute; only DOMException is caught
					// here.
					if (!(node.getAttributes().getNamedItem(attribute).getNodeValue().equals(newText))) {
						node.getAttributes().getNamedItem(attribute).setNodeValue(newText);
						changeIndicator = true;
					}
				} else {
					// For an element addressed by name alone or without attributes, every child node
					// (for example its text) receives the new value.
					if (node.hasChildNodes()) {
						for (int k = 0; k < node.getChildNodes().getLength(); k++) {
							node.getChildNodes().item(k).setNodeValue(newText);
							changeIndicator = true;
						}
						return changeIndicator;
					}
				}

			}
		} catch (DOMException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return changeIndicator;
	}

	/**
	 * Changes the values of the given attribute or child element of all
	 * instances in the FESA document
	 */
	private boolean populateChangesToDocumentAllElements(String instanceName, String element, String attribute, String childElement, String newText) {

		boolean changeIndicator = false;
		String xpath1 = "";
		String xpath2 = "";

		try {

			if (!attribute.isEmpty()) {
				// assemble XPath expression to change attribute 
				xpath1 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
						+ getClassName() + "/" + FesaConfigurator.getInstance()
						.getFesaInstance() + "/" + FesaConfigurator.getInstance()
						.getFesaXPathConfig() + "/" + element + "/@" + attribute;
				xpath2 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
						+ getClassName() + "/" + FesaConfigurator.getInstance()
						.getFesaInstance() + "/" + FesaConfigurator.getInstance()
						.getFesaXPathConfig() + "/" + element;
			} else {
				if (!childElement.isEmpty()) {
					// assemble XPath expression to change element
					xpath1 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
							+ getClassName() + "/" + FesaConfigurator.getInstance()
							.getFesaInstance() + "/" + FesaConfigurator.getInstance()
							.getFesaXPathConfig() + "/" + element + "/" + childElement;
					xpath2 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
							+ getClassName() + "/" + FesaConfigurator.getInstance()
							.getFesaInstance() + "/" + FesaConfigurator.getInstance()
							.getFesaXPathConfig() + "/" + element + "/" + childElement;
				}
			}

			if ((!xpath1.isEmpty())
					&& (!xpath2.isEmpty())) {
				NodeList list = XPathAPI.selectNodeList(getTmpDocument()
						.getDocumentElement(), xpath1);
				Node parentNode = XPathAPI.selectSingleNode(getTmpDocument()
						.getDocumentElement(), xpath2);

				// Every matching node is updated and the method returns immediately. With no
				// matches, it falls through and returns false.
				if (list.getLength() > 0) {
					for (int i = 0; i < list.getLength(); i++) {
						Node node = list.item(i);
						if (node instanceof AttrImpl) {
							// parentNode is only the first match of xpath2, so its name check
							// applies to all matched attributes.
							if ((parentNode.getNodeName().equals(element))
									&& (!node.getNodeValue().equals(newText))) {

								node.setNodeValue(newText);
								changeIndicator = true;
							}
						} else if ((node instanceof ElementImpl) && node.hasChildNodes()) {
							for (int k = 0; k < node.getChildNodes().getLength(); k++) {
								node.getChildNodes().item(k).setNodeValue(
										newText);
								changeIndicator = true;
							}
						}
					}
					return changeIndicator;
				}
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return changeIndicator;
	}

	/**
	 * Changes the values of attributes of selected rows in the table viewer
	 */
	private boolean populateChangesToDocumentSelectedElements(String[] selectedInstanceNames, String element, String attribute, String childElement, String newText) {

		boolean changeIndicator = false;
		String xpath1 = "";
		String xpath2 = "";

		// Errors are logged per instance, and the loop goes on with the next selected name.
		for (String instanceName : selectedInstanceNames) {
			try {

				if (!attribute.isEmpty()) {
					// assemble XPath expression to change attribute 
					xpath1 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
							+ getClassName() + "/" + FesaConfigurator.getInstance()
							.getFesaInstance() + "[@name='" + instanceName + "']/" + FesaConfigurator.getInstance()
							.getFesaXPathConfig() + "/" + element + "/@" + attribute;
					xpath2 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
							+ getClassName() + "/" + FesaConfigurator.getInstance()
							.getFesaInstance() + "[@name='" + instanceName + "']/" + FesaConfigurator.getInstance()
							.getFesaXPathConfig() + "/" + element;
				} else {
					if (!childElement.isEmpty()) {
						// assemble XPath expression to change element
						xpath1 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
								+ getClassName() + "/" + FesaConfigurator.getInstance()
								.getFesaInstance() + "[@name='" + instanceName + "']/" + FesaConfigurator.getInstance()
								.getFesaXPathConfig() + "/" + element + "/" + childElement;
						xpath2 = "//" + FesaConfigurator.getInstance().getFesaInstanceXpath() + "/"
								+ getClassName() + "/" + FesaConfigurator.getInstance()
								.getFesaInstance() + "[@name='" + instanceName + "']/" + FesaConfigurator.getInstance()
								.getFesaXPathConfig() + "/" + element + "/" + childElement;
					}
				}

				if ((!xpath1.isEmpty()) && (!xpath2.isEmpty())) {
					Node node = XPathAPI.selectSingleNode(getTmpDocument()
							.getDocumentElement(), xpath1);
					Node parentNode = XPathAPI.selectSingleNode(getTmpDocument()
							.getDocumentElement(), xpath2);

					// Nothing is changed unless both the target node and its parent resolve.
					if (node != null && parentNode != null) {

						if (node instanceof AttrImpl) {
							if ((parentNode.getNodeName().equals(element))
									&& !(node.getNodeValue().equals(newText))) {
								node.setNodeValue(newText);
								changeIndicator = true;
							}
						} else if ((node instanceof ElementImpl) && node.hasChildNodes()) {

							for (int k = 0; k < node.getChildNodes().getLength(); k++) {
								node.getChildNodes().item(k).setNodeValue(newText);
								changeIndicator = true;
							}
						}
					}
				}
			} catch (FesaException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage(), e);
			} 
		}

		return changeIndicator;
	}

	/**
	 * Returns a list of all attribute names of all device instances to be
	 * loaded in the table
	 * 
	 * @return List with names of all attributes
	 * @throws FesaException
	 *              if instance cannot be loaded 
	 */
	private List<String> retrieveColumnNames() throws FesaException {
		return ModelProvider.INSTANCE.getColumnNames();
	}

	/**
	 * Sets the given value in the given column of all instances of the model.
	 * 
	 * @return changeIndicator
	 * @throws FesaPluginException
	 *              if the model cannot be changed
	 */
	private boolean changeAttributeValues(String columnName, String elementName, String attribute, String newValue) throws FesaPluginException {
		return ModelProvider.INSTANCE.setValueForAllInstances(columnName, newValue);
	}

	private boolean changeAttributeValuesSelectedInstances(int[] indices, String columnName, String elementName, String attribute, String newValue) throws FesaPluginException {
		return ModelProvider.INSTANCE.setValueForSelectedInstances(indices, columnName, newValue);
	}

	private IDOMDocument getTmpDocument() throws FesaPluginException {
		// This throws FesaPluginException when the design editor has no input.
		IDOMDocument docTemp = (IDOMDocument) editor.getDesignEditor().getInput();
		if (docTemp != null) {
			return docTemp;
		} else {
			throw new FesaPluginException(
					FesaPluginException.FESA_DOCUMENT_CANNOT_BE_READ);
		}
	}

	/**
	 * Packs the columns for the given table.
	 */
	public void packTable() {

		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();

		}
	}

	/**
	 * Updates the contents of the table viewer
	 */
	public void updateTable() {
		table.update();
		table.redraw();
	}

	/**
	 * Erases contents of the table viewer
	 */
	public void cleanTable() {
		table.removeAll();
	}

	/**
	 * Erases all contents and column names of the table viewer
	 */
	public void resetTableContents() {

		if (table != null) {
			table.removeAll();
			int columns = table.getColumnCount();
			for (int i = 0; i < columns; i++) {
				table.getColumns()[i].setText("");
			}
			table.removeAll();
		}

	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

}
