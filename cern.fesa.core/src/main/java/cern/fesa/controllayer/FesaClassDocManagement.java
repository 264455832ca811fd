/*
 * Service for class documentation. A FESA version gives the documentation template
 * (doc/class-doc.xml, its ${fesaRelease} set when used) and the stylesheet that makes the HTML page
 * of a class documentation (doc/class-doc.xsl), which also lists the data, properties and actions
 * of the class design when it is found.
 */
package cern.fesa.controllayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

import cern.fesa.model.FesaClassDoc;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;

public class FesaClassDocManagement implements IFesaClassDocManagement {

	private static final Logger LOGGER = Logger.getLogger(FesaClassDocManagement.class);

	private static final String DOC_TEMPLATE = "doc/class-doc.xml";

	private static final String HTML_STYLESHEET = "doc/class-doc.xsl";

	public FesaClassDoc createClassDoc(String fesaVersion) throws FesaException {
		File versionDirectory = FesaConfigurator.getInstance().getVersionDirectory(fesaVersion);
		if (versionDirectory == null) {
			throw new FesaException(FesaException.FESA_VERSION_UNKNOWN, new String[] { fesaVersion });
		}
		File template = new File(versionDirectory, DOC_TEMPLATE);
		if (!template.isFile()) {
			LOGGER.info("FESA " + fesaVersion + " has no class documentation template");
			return null;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaVersion);
		FesaClassDoc classDoc = new FesaClassDoc();
		try {
			List<FesaDocumentError> errors = classDoc.setXmlContent(FesaUtils.extractDOM(FesaUtils.replaceParameters(
					FesaClassManagement.readText(template), parameters), template.getPath()));
			if (!errors.isEmpty()) {
				LOGGER.warn("The class documentation template of FESA " + fesaVersion + " has errors: " + errors);
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		return classDoc;
	}

	/**
	 * Writes <class name>.html into docDirectory, with the design of the class when docDirectory
	 * is in its class project.
	 */
	public void generateHtmlCode(FesaClassDoc classDoc, File docDirectory) throws FesaException {
		String className = classDoc.getDesignClassName();
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			File design = new File(FesaUtils.getDesignDirectory(FesaUtils.getClassDirectory(docDirectory)), className
					+ FesaConstants.CLASS_EXTENSION);
			if (design.isFile()) {
				parameters.put("design", design.toURI().toString());
			}
		} catch (FesaException e) {
			LOGGER.debug("No class design for the documentation of " + className);
		}
		File html = new File(docDirectory, className + ".html");
		FesaClassManagement.writeIfChanged(html, FesaClassManagement.transform(FesaClassManagement.getResource(
				classDoc, HTML_STYLESHEET), classDoc.getXmlContent(), parameters));
		LOGGER.info("HTML documentation of " + className + " written into " + html);
	}
}
