package cern.fesa.plugin.view.outline;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.xml.ui.views.contentoutline.XMLContentOutlineConfiguration;
import org.w3c.dom.Element;

/**
 * Outline of the FESA editors. FESA elements are told apart by their name attribute, so each
 * element is labelled with it, and the outline always follows the editor selection so that the
 * selected element's documentation is shown.
 */
public class FesaContentOutlineConfiguration extends XMLContentOutlineConfiguration {

	private static final String NAME_ATTRIBUTE = "name";

	@Override
	public ILabelProvider getLabelProvider(TreeViewer viewer) {
		final ILabelProvider xmlLabels = super.getLabelProvider(viewer);
		return new LabelProvider() {

			public Image getImage(Object element) {
				return xmlLabels.getImage(element);
			}

			public String getText(Object element) {
				String text = xmlLabels.getText(element);
				if (element instanceof Element && ((Element) element).hasAttribute(NAME_ATTRIBUTE)
						&& !text.contains(((Element) element).getAttribute(NAME_ATTRIBUTE))) {
					text += " " + ((Element) element).getAttribute(NAME_ATTRIBUTE);
				}
				return text;
			}
		};
	}

	@Override
	public boolean isLinkedWithEditor(TreeViewer viewer) {
		return true;
	}
}
