/*
 * Tests of the class documentation: the documentation XML made from the version's template and its
 * HTML page, which lists the design of the class.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassDocManagement;
import cern.fesa.model.FesaClassDoc;

/**
 * Only initializes the configurator once; each test writes into its own temporary folder.
 */
public class FesaClassDocTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void initialize() throws Exception {
		FesaConfigurator.getInstance().initialize();
	}

	@Test
	public void writesTheClassDocumentationXmlAndHtml() throws Exception {
		// Writes Magnet/src and the design into the temporary workspace; the doc folder below is
		// derived from that project folder.
		FesaClassManagementTest.newClassProject(folder.getRoot(), "Magnet", "2.0.0");
		File docDirectory = FesaUtils.getDocDirectory(new File(folder.getRoot(), "Magnet"), "Magnet");
		IFesaClassDocManagement management = FesaConfigurator.getInstance().getClassDocManagement();
		// Starts from the documentation template of FESA version 2.0.0; the version read back
		// further down comes from it.
		FesaClassDoc classDoc = management.createClassDoc("2.0.0");
		classDoc.setDesignClassName("Magnet");
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("className", "Magnet");
		// The file name comes from FESA_CLASS_DOC_XML_NAME with the className placeholder replaced
		// by Magnet.
		File xml = new File(docDirectory, FesaUtils.replaceParameters(FesaConstants.FESA_CLASS_DOC_XML_NAME,
				parameters));
		FesaUtils.writeXMLDocument(classDoc.getXmlContent(), xml);

		FesaClassDoc read = new FesaClassDoc();
		// setXmlContent returns the problems it finds; "[]" means the written file reads back
		// without any.
		assertEquals("[]", read.setXmlContent(FesaUtils.extractDOM(xml)).toString());
		assertEquals("Magnet 2.0.0", read.getDesignClassName() + " " + read.getFesaVersion());
		management.generateHtmlCode(read, docDirectory);
		String html = FesaClassManagementTest.read(new File(docDirectory, "Magnet.html"));
		// The whole page is the failure message, so a missing row can be seen in the output.
		assertTrue(html, html.contains("<h1>Class Magnet</h1>") && html.contains("<td>Setting</td><td>setting</td>")
				&& html.contains("<td>Acquisition</td><td>notification</td><td>1</td>"));
	}
}
