/*
 * Tests of the class service: the templates of each version, new class models, the code made from a
 * design and built with make, the views and the instantiation schema of a class.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaClassTemplate;

/**
 * Besides its tests, the class offers static helpers (read, write, newClassProject, make) that the
 * delivery, doc, deploy-unit and instantiation tests reuse to set up projects.
 */
public class FesaClassManagementTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IFesaClassManagement management = FesaConfigurator.getInstance().getClassManagement();

	@BeforeClass
	public static void initialize() throws Exception {
		FesaConfigurator.getInstance().initialize();
		FesaConfigurator.getInstance().setValidationLevel(2);
	}

	@After
	public void reset() {
		// The broken-template flag and the local resource folder are static settings, so they are
		// reset after each test to keep them from leaking into other tests.
		FesaConstants.FESA_ALLOW_BROKEN_CLASS_TEMPLATES = false;
		FesaConfigurator.getInstance().setLocalResources("");
	}

	static String read(File file) throws Exception {
		// With the delimiter "\\A" (start of input), the whole file is one token; an empty file
		// has no token, which is why hasNext is checked and "" is returned.
		Scanner scanner = new Scanner(file, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	static void write(File file, String text) throws Exception {
		// Creates any missing parent folders, so callers can write into folders such as src/Magnet
		// that do not exist yet.
		file.getParentFile().mkdirs();
		Writer writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/**
	 * A class project <workspace>/<name> made from the template named "Device..." of the version,
	 * and its model loaded from the design file.
	 */
	static FesaClass newClassProject(File workspace, String name, String version) throws Exception {
		// Stays null if no template file name starts with "Device"; if several match, the last one
		// listed wins.
		FesaClassTemplate device = null;
		for (FesaClassTemplate template : FesaConfigurator.getInstance().getClassManagement().getFESAClassTemplates(
				version)) {
			if (template.getFileName().startsWith("Device")) {
				device = template;
			}
		}
		// The parts 0, 1, 0 form the class version 0.1.0.
		FesaClass created = FesaConfigurator.getInstance().getClassManagement().createNewClassModel(device, version,
				name, 0, 1, 0);
		File design = new File(workspace, name + "/src/" + name + FesaConstants.CLASS_EXTENSION);
		design.getParentFile().mkdirs();
		FesaUtils.writeXMLDocument(created.getXmlContent(), design);
		// Loaded back from the written file, so callers work with what is on disk; "[]" asserts
		// that the design has no problems.
		FesaClass fesaClass = new FesaClass();
		assertEquals("[]", fesaClass.setXmlContent(FesaUtils.extractDOM(design)).toString());
		return fesaClass;
	}

	static void make(File dir) throws Exception {
		// Runs the first configured make target in the project folder; stderr is merged so that
		// the failure message holds the whole build log.
		Process make = new ProcessBuilder("make", FesaConfigurator.getInstance().getMakeTargets()[0]).directory(dir)
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the build cannot block on a full pipe.
		String output = new Scanner(make.getInputStream()).useDelimiter("\\A").next();
		assertEquals(output, 0, make.waitFor());
	}

	@Test
	public void listsTheTemplatesOfEachVersionAndBrokenOnesOnlyWhenAllowed() throws Exception {
		for (String version : FesaConfigurator.getInstance().getFesaVersions()) {
			FesaClassTemplate[] templates = management.getFESAClassTemplates(version);
			// Every known version must offer at least two templates, each with a name, a
			// description and an existing file.
			assertTrue(templates.length >= 2);
			for (FesaClassTemplate template : templates) {
				assertTrue(template.getTemplateName().length() > 0 && template.getDescription().length() > 0);
				assertTrue(new File(template.getPath(), template.getFileName()).isFile());
			}
		}
		// The local resource folder is laid out per version, so the template goes under
		// 2.0.0/templates; the design has no information besides the class name.
		write(new File(folder.getRoot(), "2.0.0/templates/Broken.design"),
				"<class-design><information><class-name>${className}</class-name></information></class-design>");
		FesaConfigurator.getInstance().setLocalResources(folder.getRoot().getPath());
		// Counted without the flag, so the extra template seen with the flag set can only be the
		// broken one.
		int valid = management.getFESAClassTemplates("2.0.0").length;
		FesaConstants.FESA_ALLOW_BROKEN_CLASS_TEMPLATES = true;
		assertEquals(valid + 1, management.getFESAClassTemplates("2.0.0").length);
	}

	@Test
	public void newClassModelIsValid() throws Exception {
		for (String version : FesaConfigurator.getInstance().getFesaVersions()) {
			for (FesaClassTemplate template : management.getFESAClassTemplates(version)) {
				// Each template of each version must give a model that reads back without problems
				// and carries the name, version 0.1.0 and its FESA version.
				FesaClass fesaClass = management.createNewClassModel(template, version, "Magnet", 0, 1, 0);
				assertEquals("[]", new FesaClass().setXmlContent(fesaClass.getXmlContent()).toString());
				assertEquals("Magnet 0.1.0 " + version, fesaClass.getName() + " " + fesaClass.getVersion() + " "
						+ fesaClass.getFesaVersion());
			}
		}
		FesaClass device = newClassProject(folder.getRoot(), "Device", "1.0.0");
		Node data = device.getXmlContent().getElementsByTagName("data").item(0);
		// Removing the data element leaves the property Setting pointing at the field setting,
		// which no longer exists, and that problem must be reported.
		data.getParentNode().removeChild(data);
		assertTrue(new FesaClass().setXmlContent(device.getXmlContent()).toString().contains(
				"'Setting' gives access to the field 'setting', which is not declared"));
	}

	@Test
	public void generatedCodeBuildsWithMakeAndKeepsTheUserCode() throws Exception {
		FesaClass fesaClass = newClassProject(folder.getRoot(), "Magnet", "2.0.0");
		File dir = new File(folder.getRoot(), "Magnet");
		management.synchronizeSourceCode(fesaClass, dir);
		String header = read(new File(dir, "generated/cpp/MagnetGenerated.h"));
		// The generated header declares the field, its getter and the notification Acquisition as
		// a pure virtual method for the user code to implement.
		assertTrue(header, header.contains("double setting;") && header.contains("double getSetting() const;")
				&& header.contains("virtual void Acquisition() = 0;"));
		make(dir);

		File user = new File(dir, "src/Magnet/Magnet.cpp");
		// Replaces the placeholder comment in the user source with real code, to check that
		// regenerating does not overwrite the user's file.
		write(user, read(user).replace("// the notification Acquisition", "setSetting(getSetting() + 1.0);"));
		Element data = (Element) fesaClass.getXmlContent().getElementsByTagName("data").item(0);
		Element field = fesaClass.getXmlContent().createElement("field");
		field.setAttribute("name", "current");
		field.setAttribute("type", "int");
		data.appendChild(field);
		// Regenerates after adding the field current to the model; the user edit must survive
		// while the header gains the new field.
		management.synchronizeSourceCode(fesaClass, dir);
		assertTrue(read(user).contains("setSetting(getSetting() + 1.0);"));
		assertTrue(read(new File(dir, "generated/cpp/MagnetGenerated.h")).contains("int current;"));
		make(dir);
		List<String> libraries = new ArrayList<String>();
		// Only one build/<cpu> folder may hold the library, so make builds for a single CPU.
		for (File cpu : new File(dir, "build").listFiles()) {
			if (new File(cpu, "libMagnet.a").isFile()) {
				libraries.add(cpu.getName());
			}
		}
		assertEquals(1, libraries.size());

		// The schema is made from the in-memory model that includes current; validate throws if
		// the sample instance with current and setting does not conform.
		FesaConfigurator.getInstance().getInstantiationManagement().updateInstantiationClassSchema(fesaClass, dir);
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
				new File(dir, "generated/xml/Magnet_instantiation.xsd")).newValidator().validate(
				new StreamSource(new StringReader("<Magnet><device-instance name='m1'><configuration>"
						+ "<current value='3'/><setting><value>1.5</value></setting></configuration>"
						+ "</device-instance><client-notifications><Acquisition prio='1'/></client-notifications>"
						+ "</Magnet>")));
	}

	@Test
	public void viewsAreWrittenAndReadBack() throws Exception {
		FesaClass parent = newClassProject(folder.getRoot(), "Parent", "1.0.0");
		// A scheduling unit named Setting is added after the notification Acquisition, so it
		// should come second in the priority order.
		Element unit = parent.getXmlContent().createElement("scheduling-unit");
		unit.setAttribute("name", "Setting");
		parent.getXmlContent().getElementsByTagName("scheduling").item(0).appendChild(unit);
		File parentDir = new File(folder.getRoot(), "Parent");
		management.generateInheritedView(parent, parentDir);
		management.generateSchedulingView(parent, parentDir);

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("className", "Parent");
		String scheduling = new File(parentDir, "generated/xml/"
				+ FesaUtils.replaceParameters(FesaConstants.FESA_SCHEDULING_VIEW_FILE, parameters)).getPath();
		// The attribute holding the priority order is named by the configuration, not fixed here.
		String prio = FesaConfigurator.getInstance().getFesaSchedulingPrioOrderAttribute();
		// Expected order: the notification Acquisition with 1, then the added unit Setting with 2.
		assertEquals("Acquisition 1", FesaUtils.getNotifications(scheduling).get(0).getAttribute("name") + " "
				+ FesaUtils.getNotifications(scheduling).get(0).getAttribute(prio));
		assertEquals("Setting 2", FesaUtils.getSchedulingUnits(scheduling).get(0).getAttribute("name") + " "
				+ FesaUtils.getSchedulingUnits(scheduling).get(0).getAttribute(prio));

		// The inherited view file name also needs the class version.
		parameters.put("classVersion", "0.1.0");
		File inherited = new File(parentDir, "generated/xml/"
				+ FesaUtils.replaceParameters(FesaConstants.FESA_INHERITED_VIEW_FILE, parameters));
		File childDesign = new File(folder.getRoot(), "Child/src/Child.design");
		// The child pulls in the parent's inherited view by XInclude through its file URI, and
		// maps its property Current onto the inherited field setting.
		write(childDesign, "<class-design><include><xi:include xmlns:xi='http://www.w3.org/2001/XInclude' href='"
				+ inherited.toURI() + "'/></include><information><class-name>Child</class-name><version>1.0.0"
				+ "</version><fesa-version>1.0.0</fesa-version><state>development</state></information>"
				+ "<inheritance class-name='Parent' class-version='0.1.0'/><properties>"
				+ "<property name='Current' field='setting'/></properties></class-design>");
		FesaClass child = new FesaClass();
		// Reading back without problems means that the field setting, declared only in the parent,
		// resolves through the included view.
		assertEquals("[]", child.setXmlContent(FesaUtils.extractDOM(childDesign)).toString());
		Element view = (Element) XPathFactory.newInstance().newXPath().evaluate(
				FesaConfigurator.getInstance().getFesaInheritedViewPath(), child.getXmlContent(), XPathConstants.NODE);
		assertNotNull(view);
		assertEquals("Parent", view.getAttribute("class-name"));
		// Passes the Child project folder, which is the parent of src.
		management.synchronizeSourceCode(child, childDesign.getParentFile().getParentFile());
		String header = read(new File(folder.getRoot(), "Child/generated/cpp/ChildGenerated.h"));
		// The header gets the child's getter for Current and the inherited getter for setting, but
		// nothing for the parent's notification Acquisition.
		assertTrue(header, header.contains("double getCurrent() const;") && header.contains("double getSetting()"));
		assertFalse(header.contains("Acquisition"));
	}
}
