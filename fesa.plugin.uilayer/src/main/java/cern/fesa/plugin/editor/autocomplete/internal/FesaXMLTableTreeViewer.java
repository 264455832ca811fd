package cern.fesa.plugin.editor.autocomplete.internal;

import cern.fesa.plugin.editor.autocomplete.FesaDesignAutocompletionHandler;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer;

/**
 * Design page of the FESA editors: the XML table tree whose value cells offer the FESA values.
 */
public class FesaXMLTableTreeViewer extends XMLTableTreeViewer {

	public FesaXMLTableTreeViewer(Composite parent) {
		super(parent);
		// The cell modifier reads this factory each time a cell is edited.
		propertyDescriptorFactory = new FesaDesignAutocompletionHandler();
	}
}
