/*
 * Tests of the document models: loading a design with its include, validation against the schema
 * and the rules at each level, copy, version update and documents of another kind.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Scanner;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaRollBackException;

/**
 * Each test copies its input from the /data/ resources into a fresh temporary folder and loads it
 * with load(). Most tests then check the returned error list; "[]" is the text of an empty list.
 */
public class FesaModelTest {

	/**
	 * A new folder is made for each test and removed after it, so the files copied there never
	 * carry over between tests. The design and the view it includes sit side by side in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void initialize() throws Exception {
		// Runs once before all tests; load(), the XPath getters and the version list used below
		// all go through this singleton.
		FesaConfigurator.getInstance().initialize();
	}

	/**
	 * Copies test data into dir.
	 */
	static File copyData(String name, File dir) throws Exception {
		// The file keeps its resource name, so a design finds its include under the name it
		// expects in the same folder.
		File file = new File(dir, name);
		InputStream in = FesaModelTest.class.getResource("/data/" + name).openStream();
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop; with a non-empty buffer
		// it never returns 0.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
		return file;
	}

	private static Node select(Node context, String xpath) throws Exception {
		// Returns the first node the expression selects, or null when it selects none;
		// versionUpdateConvertsTheDesign relies on that null.
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODE);
	}

	private List<FesaDocumentError> load(FesaClass fesaClass, String name, int level) throws Exception {
		// The level is set on the shared configurator, so it also holds for any later
		// setXmlContent in the same test. For example, the reload in copyGivesRenamedValidDesign
		// runs at level 2, left there by its load.
		FesaConfigurator.getInstance().setValidationLevel(level);
		return fesaClass.setXmlContent(FesaUtils.extractDOM(copyData(name, folder.getRoot())));
	}

	@Test
	public void loadsDesignWithItsInheritedView() throws Exception {
		// Copied first, so the inherited view that Child.design includes is present when the
		// design is parsed.
		copyData("Parent_1.0.0_inherited.xml", folder.getRoot());
		FesaClass fesaClass = new FesaClass();
		assertEquals("[]", load(fesaClass, "Child.design", 2).toString());
		assertEquals("Child", fesaClass.getName());
		assertEquals("0.1.0", fesaClass.getVersion());
		assertEquals("1.0.0", fesaClass.getFesaVersion());
		assertTrue(fesaClass.isOperational());
		assertNotNull(fesaClass.getSchema());
		Element view = (Element) select(fesaClass.getXmlContent(), FesaConfigurator.getInstance()
				.getFesaInheritedViewPath());
		assertEquals("Parent", view.getAttribute("class-name"));
	}

	@Test
	public void reportsSchemaErrorsAtEachLevel() throws Exception {
		for (int level = 1; level <= 2; level++) {
			List<FesaDocumentError> errors = load(new FesaClass(), "SchemaError.design", level);
			assertEquals(1, errors.size());
			assertEquals("/class-design/information", errors.get(0).getXpath());
			assertEquals(3, errors.get(0).getLineNumber());
			assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("state"));
		}
	}

	@Test
	public void reportsRuleErrorsAtErrorLevelAndWarningsAtWarningLevel() throws Exception {
		// At level 1 only the rule error on class-name is reported.
		List<FesaDocumentError> errors = load(new FesaClass(), "RuleError.design", 1);
		assertEquals(1, errors.size());
		assertEquals("/class-design/information/class-name", errors.get(0).getXpath());
		assertEquals(4, errors.get(0).getLineNumber());
		assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("'rule-Error'"));

		// At level 2 a second entry is added after the rule error, about the 'Setting' scheduling
		// unit.
		errors = load(new FesaClass(), "RuleError.design", 2);
		assertEquals(2, errors.size());
		assertEquals("/class-design/scheduling/scheduling-unit", errors.get(1).getXpath());
		assertTrue(errors.get(1).getMessage(), errors.get(1).getMessage().contains("'Setting'"));
	}

	@Test
	public void copyGivesRenamedValidDesign() throws Exception {
		copyData("Parent_1.0.0_inherited.xml", folder.getRoot());
		FesaClass original = new FesaClass();
		load(original, "Child.design", 2);
		// Version numbers 0, 0, 1 give the expected "0.0.1". The asserts at the end show the
		// original keeps its name and version.
		FesaClass copy = original.copy("Copy", 0, 0, 1);
		copy.setName("Copy");
		FesaUtils.writeXMLDocument(copy.getXmlContent(), new File(folder.getRoot(), "Copy.design"));

		FesaClass written = new FesaClass();
		// Reloading from disk checks the copy as written, not only in memory.
		assertEquals("[]", written.setXmlContent(
				FesaUtils.extractDOM(new File(folder.getRoot(), "Copy.design"))).toString());
		assertEquals("Copy", written.getName());
		assertEquals("0.0.1", written.getVersion());
		assertEquals("Child", original.getName());
		assertEquals("0.1.0", original.getVersion());
	}

	@Test
	public void versionUpdateConvertsTheDesign() throws Exception {
		FesaClass fesaClass = new FesaClass();
		load(fesaClass, "RuleError.design", 1);
		// Moving to 2.0.0 is expected to add an information/description element. Moving back to
		// 1.0.0 is expected to remove it again.
		fesaClass.setFesaVersion("2.0.0");
		fesaClass.setSchema(null);
		Document updated = fesaClass.getXmlContent();
		assertEquals("2.0.0", select(updated, FesaConfigurator.getInstance().getFesaVersionElement())
				.getTextContent());
		assertNotNull(select(updated, "/class-design/information/description"));

		fesaClass.setFesaVersion("1.0.0");
		assertEquals(null, select(fesaClass.getXmlContent(),
				"/class-design/information/description"));
	}

	@Test
	public void documentationHasAnAnchorPerElementPath() throws Exception {
		copyData("Parent_1.0.0_inherited.xml", folder.getRoot());
		FesaClass fesaClass = new FesaClass();
		load(fesaClass, "Child.design", 1);
		// For each known FESA version, every element path of the converted design must have an
		// anchor in that version's metamodel documentation. Elements under include/inherited-view
		// are excepted.
		for (String version : FesaConfigurator.getInstance().getFesaVersions()) {
			fesaClass.setFesaVersion(version);
			InputStream in = FesaUtils.getModelResourceURL(FesaConstants.FESA_METAMODEL_DOC, version).openStream();
			// The \A delimiter makes the first token the whole stream, so html is the full page.
			String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			NodeList elements = fesaClass.getXmlContent().getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				String path = FesaUtils.getPath(elements.item(i));
				assertTrue(version + " " + path, path.startsWith("/class-design/include/inherited-view/")
						|| html.contains("<a name=\"" + path + "\">"));
			}
		}
	}

	@Test
	public void refusesDocumentOfAnotherKind() throws Exception {
		FesaDeployUnit deployUnit = new FesaDeployUnit();
		Document design = FesaUtils.extractDOM(copyData("RuleError.design", folder.getRoot()));
		// A deploy unit given a class design reports one error, on the root element.
		List<FesaDocumentError> errors = deployUnit.setXmlContent(design);
		assertEquals(1, errors.size());
		assertEquals("/class-design", errors.get(0).getXpath());

		FesaClass fesaClass = new FesaClass();
		fesaClass.setXmlContent(design);
		try {
			// Loading a deploy-unit document into a class model must throw FesaRollBackException.
			// The exception's document must still hold the very same design object as before.
			fesaClass.setXmlContent(FesaUtils.extractDOM("<deploy-unit/>", new File(folder.getRoot(), "x.deploy")
					.getPath()));
			fail();
		} catch (FesaRollBackException e) {
			assertSame(design, e.getFesaDocument().getXmlContent());
		}
	}
}
