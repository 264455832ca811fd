/*
 * Tests of FECs and instances: a FEC made for a deploy unit and found again, a new instance valid
 * against the instantiation schema of its FEC, promotion keeping the devices, and the navigator file
 * read by the navigator stand-in (../stubs/bin, or the folder named by the system property
 * fesa.stubs). A workspace holds the class Magnet and the deploy unit Unit deploying it.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaInstantiationClass;

/**
 * setUp gives each test a fresh workspace holding the class Magnet 1.0.0, the unit Unit deploying
 * it, and the FEC fec1. Creating the FEC also writes Unit/generated/xml/fec1_instance.xsd, which
 * validator() reads.
 */
public class FesaInstantiationManagementTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IFesaInstantiationManagement management = FesaConfigurator.getInstance()
			.getInstantiationManagement();

	private FesaClass magnet;

	private FesaDeployUnit deployUnit;

	private File test;

	private File fec;

	@Before
	public void setUp() throws Exception {
		FesaConfigurator.getInstance().initialize();
		magnet = FesaClassManagementTest.newClassProject(folder.getRoot(), "Magnet", "1.0.0");
		deployUnit = FesaDeployUnitManagementTest.newDeployUnitProject(folder.getRoot(), "Unit", "1.0.0", "Magnet");
		// The test folder lies inside the Unit project and must exist before the FEC is created in
		// it.
		test = FesaUtils.getTestDirectory(new File(folder.getRoot(), "Unit"));
		test.mkdirs();
		fec = management.createFecStructure("fec1", test, deployUnit);
	}

	/**
	 * Returns the string value of the expression; if nothing matches, XPath gives an empty string
	 * rather than an error.
	 */
	private static String value(String xpath, Object document) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
	}

	/**
	 * Builds a new schema on each call, so a validation after updateInstantiationDeployUnitSchema
	 * uses the regenerated file.
	 */
	private Validator validator() throws Exception {
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
				new File(folder.getRoot(), "Unit/generated/xml/fec1_instance.xsd")).newValidator();
	}

	@Test
	public void fecIsCreatedAndListed() throws Exception {
		assertEquals(new File(test, "fec1").getAbsoluteFile(), fec);
		File deployFile = new File(folder.getRoot(), "Unit/src/Unit.deploy");
		// Creating the FEC records its name in the deploy file.
		assertEquals("[fec1]", Arrays.toString(FesaUtils.getFECNames(deployFile, "Unit")));
		assertEquals(Arrays.asList(fec), Arrays.asList(FesaUtils.getFECDirectories(test)));
		FesaInstantiationClass instance = FesaUtils.getInstanceFromFEC(fec);
		assertEquals("Magnet", instance.getClasses().get(0).getName());
		// A new FEC gets the first accelerator of the lab settings as its timing network.
		assertEquals(FesaConfigurator.getInstance().getLabConfigurator().getAccs()[0], FesaUtils.getTimingNetwork(fec));
		validator().validate(new StreamSource(new File(fec, "Unit.instance")));
	}

	@Test
	public void newInstanceIsValidAgainstItsSchema() throws Exception {
		File schema = new File(folder.getRoot(), "Unit/generated/xml/fec1_instance.xsd");
		File file = new File(fec, "Unit.instance_Unit_0.1.0.instance");
		// The new instance is then given its deploy unit before being written.
		FesaInstantiationClass instance = management.createNewInstance(deployUnit, file, schema, "fec1");
		instance.setDeployUnit(deployUnit);
		FesaUtils.writeXMLDocument(instance.getXmlContent(), file);
		assertEquals("[]", new FesaInstantiationClass().setXmlContent(FesaUtils.extractDOM(file)).toString());
		// Matches the schema-location attribute by local name, so the namespace prefix does not
		// matter; the value is relative to the FEC folder.
		String location = value("/instantiation/@*[local-name() = 'noNamespaceSchemaLocation']", instance
				.getXmlContent());
		assertEquals(schema.getCanonicalFile(), new File(fec, location).getCanonicalFile());
		validator().validate(new StreamSource(file));
		// Defaults of a new instance: a device named <class>_<fec>, the setting 0 and the priority
		// 1 for Acquisition.
		assertEquals("Magnet_fec1 0 1", value("concat(//Magnet/device-instance/@name, ' ', "
				+ "//device-instance/configuration/setting/@value, ' ', //client-notifications/Acquisition/@prio)",
				instance.getXmlContent()));

		((Element) instance.getXmlContent().getElementsByTagName("setting").item(0)).setAttribute("value", "high");
		FesaUtils.writeXMLDocument(instance.getXmlContent(), file);
		// the model checks an instance against the schema of its FEC
		String errors = new FesaInstantiationClass().setXmlContent(FesaUtils.extractDOM(file)).toString();
		assertTrue(errors, errors.contains("high"));
	}

	@Test
	public void promotionKeepsTheDeviceValues() throws Exception {
		File file = new File(fec, "Unit.instance");
		// Adds a server name before the timing network, changes the setting from 0 to 2.5, and
		// turns every attribute value "1", including the priority, into "7".
		String text = FesaClassManagementTest.read(file).replace("<timing-network>", "<server-name>srv</server-name>"
				+ "<timing-network>").replace("value=\"0\"", "value=\"2.5\"").replace("\"1\"", "\"7\"");
		// Adds a second device, m2, whose setting uses a value element rather than an attribute.
		FesaClassManagementTest.write(file, text.replace("</Magnet>", "<device-instance name='m2'><configuration>"
				+ "<setting><value>4</value></setting></configuration></device-instance></Magnet>"));
		// The class gains the field ready in its design file on disk, so promotion must add that
		// field to each device.
		Element field = (Element) magnet.getXmlContent().getElementsByTagName("data").item(0).appendChild(
				magnet.getXmlContent().createElement("field"));
		field.setAttribute("name", "ready");
		field.setAttribute("type", "bool");
		FesaUtils.writeXMLDocument(magnet.getXmlContent(), new File(folder.getRoot(), "Magnet/src/Magnet.design"));
		// The next unit version is 0.2.0.
		FesaDeployUnit next = deployUnit.copy("Unit", 0, 2, 0);

		FesaInstantiationClass promoted = management.promoteInstance(next, FesaUtils.getInstanceFromFEC(fec), fec);
		Document document = promoted.getXmlContent();
		// Promotion takes the new unit version and keeps the server name and the timing network of
		// the FEC.
		assertEquals("0.2.0 srv " + FesaUtils.getTimingNetwork(fec), value("concat(//deploy-unit-version, ' ', "
				+ "//server-name, ' ', //timing-network)", document));
		// Both devices keep their values and the edited priority, and each gets the new field
		// ready with the value false.
		assertEquals("Magnet_fec1 2.5 false 7, m2 4 false", value("concat(//device-instance[1]/@name, ' ', "
				+ "//device-instance[1]//setting/@value, ' ', //device-instance[1]//ready/@value, ' ', "
				+ "//Acquisition/@prio, ', ', //device-instance[2]/@name, ' ', //device-instance[2]//setting/value, "
				+ "' ', //device-instance[2]//ready/@value)", document));
		FesaUtils.writeXMLDocument(document, file);
		// The schema is regenerated for the promoted unit first, otherwise the file would be
		// checked against the old fields.
		management.updateInstantiationDeployUnitSchema(next, new File(folder.getRoot(), "Unit"));
		validator().validate(new StreamSource(file));
	}

	@Test
	public void navigatorFileIsWrittenAndReadByTheStandIn() throws Exception {
		FesaInstantiationClass instance = FesaUtils.getInstanceFromFEC(fec);
		List<FesaClass> classes = instance.getClasses();
		// Loads the full design into the instance's class model before writing the navigator file.
		classes.get(0).setXmlContent(FesaUtils.extractDOM(new File(folder.getRoot(), "Magnet/src/Magnet.design")));
		File file = FesaUtils.createNavigatorFile(fec, classes.toArray(new FesaClass[classes.size()]), instance,
				"srv", FesaUtils.getTimingNetwork(fec));
		assertTrue(file.getParentFile().equals(fec) && file.isFile());
		String shown = FesaDeployUnitManagementTest.run(FesaDeployUnitManagementTest.stub("fesa-navigator"), fec
				.getPath());
		assertEquals("FEC " + fec + ": server srv, timing network " + FesaUtils.getTimingNetwork(fec)
				+ ", FESA 1.0.0\n"
				+ "device Magnet_fec1\tclass Magnet 0.1.0\tserver srv\n", shown);
	}
}
