package cern.fesa.plugin.editor.autocomplete.internal;

import cern.fesa.plugin.editor.autocomplete.FesaSourceAutocompletionHandler;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.sse.core.text.IStructuredPartitions;
import org.eclipse.wst.xml.core.text.IXMLPartitions;
import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;

/**
 * Source page configuration of the FESA editors: the XML partitions get the FESA content assist,
 * which falls back to the default XML proposals when it has no values.
 */
public class FesaEditorConfiguration extends StructuredTextViewerConfigurationXML {

	@Override
	protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String partitionType) {
		if (IStructuredPartitions.DEFAULT_PARTITION.equals(partitionType)
				|| IXMLPartitions.XML_DEFAULT.equals(partitionType)) {
			return new IContentAssistProcessor[] {
					new FesaSourceAutocompletionHandler(getContentAssistant(), partitionType, sourceViewer) };
		}
		return super.getContentAssistProcessors(sourceViewer, partitionType);
	}
}
