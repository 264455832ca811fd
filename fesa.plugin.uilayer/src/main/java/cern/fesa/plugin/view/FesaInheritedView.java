/*
 * Shows a DOM document as a tree: the content provider starts at the document element and lists
 * only element children, so text, comments and attributes never become nodes, while the label
 * provider folds attributes and leaf text into each row. setDocument replaces the input and opens
 * the top two levels.
 */
package cern.fesa.plugin.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read-only tree of the inherited (parent-class) part of the class design being edited. The class
 * editor hands it a fresh document on each focus.
 */
public class FesaInheritedView extends ViewPart {

	public static String ID = "cern.fesa.plugin.views.inheritedView";

	private TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new ITreeContentProvider() {

			public Object[] getElements(Object input) {
				// The input must be a Document; only its root element becomes a top-level row.
				return new Object[] { ((Document) input).getDocumentElement() };
			}

			public Object[] getChildren(Object parentElement) {
				List<Element> children = new ArrayList<Element>();
				NodeList list = ((Node) parentElement).getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					if (list.item(i) instanceof Element) {
						children.add((Element) list.item(i));
					}
				}
				return children.toArray();
			}

			public Object getParent(Object element) {
				return ((Node) element).getParentNode();
			}

			public boolean hasChildren(Object element) {
				// Builds the child list just to count it, so an element holding only text or
				// comments shows no expander.
				return getChildren(element).length > 0;
			}

			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}

			public void dispose() {
			}
		});
		viewer.setLabelProvider(new LabelProvider() {

			// Shows the tag, its attributes and, for a leaf, its text: <name a="1"> value
			public String getText(Object element) {
				Element e = (Element) element;
				StringBuilder text = new StringBuilder(e.getNodeName());
				NamedNodeMap attributes = e.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					text.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
							.append(attributes.item(i).getNodeValue()).append('"');
				}
				// An element with child elements gets no text suffix, because its getTextContent
				// would join the text of all its descendants.
				if (!((ITreeContentProvider) viewer.getContentProvider()).hasChildren(e) && e.getTextContent().trim().length() > 0) {
					text.append(" : ").append(e.getTextContent().trim());
				}
				return text.toString();
			}
		});
	}

	public void setDocument(Document document) {
		// A call before createPartControl, or after the view's control is disposed, is ignored.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(document);
			// Level 2 shows the root element and its direct children.
			viewer.expandToLevel(2);
		}
	}

	@Override
	public void setFocus() {
		// Needs createPartControl to have run, since viewer is null until then.
		viewer.getControl().setFocus();
	}
}
