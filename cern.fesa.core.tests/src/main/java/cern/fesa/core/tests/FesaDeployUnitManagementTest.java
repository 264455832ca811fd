/*
 * Tests of the deploy-unit service: deploy units from the template of each version, their code built
 * with make and g++ together with that of their class, and their delivery with the deliver command
 * stand-in (../stubs/bin from the test module folder, or the folder named by the system property
 * fesa.stubs) into a delivery folder under a temporary user.home. The repository check is left out.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.File;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaDeployUnitManagement;
import cern.fesa.model.FesaDeployUnit;

/**
 * Like the delivery test, it swaps user.home and the deliver command for each test and restores
 * both afterwards; its static helpers stub, run and newDeployUnitProject are reused by the
 * instantiation tests.
 */
public class FesaDeployUnitManagementTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IFesaDeployUnitManagement management = FesaConfigurator.getInstance().getDeployUnitManagement();

	private final String home = System.getProperty("user.home");

	private String cpu;

	@Before
	public void setUp() throws Exception {
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = true;
		System.setProperty("user.home", folder.newFolder("home").getPath());
		FesaConfigurator.getInstance().initialize();
		System.setProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF, stub("fesa-deliver"));
		cpu = FesaConfigurator.getInstance().getLabConfigurator().getCpu();
	}

	@After
	public void tearDown() throws Exception {
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = false;
		System.clearProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF);
		System.setProperty("user.home", home);
		FesaConfigurator.getInstance().initialize();
	}

	/**
	 * The default "../stubs" is relative to the working directory, and getAbsolutePath fixes it at
	 * call time.
	 */
	static String stub(String name) {
		return new File(System.getProperty("fesa.stubs", "../stubs"), "bin/" + name).getAbsolutePath();
	}

	static String run(String... command) throws Exception {
		// Merges stderr into stdout and reads everything before waitFor; the output is both the
		// failure message and the return value.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/**
	 * <workspace>/<name>/src/<name>.deploy of the version, deploying the class with the client
	 * notification Acquisition and a concurrency layer running Acquisition and Missing; its model
	 * loaded from the file.
	 */
	static FesaDeployUnit newDeployUnitProject(File workspace, String name, String version, String className)
			throws Exception {
		// Starts from the deploy-unit template of the version, which has no classes (see
		// deployUnitFromTheTemplateOfEachVersion).
		FesaDeployUnit created = FesaConfigurator.getInstance().getDeployUnitManagement().createDeployment(version);
		created.setDeployUnitName(name);
		Document document = created.getXmlContent();
		Element c = add(document.getDocumentElement(), "class");
		add(c, "class-name").setTextContent(className);
		// 0.1.0 matches the version newClassProject gives the class.
		add(c, "class-version").setTextContent("0.1.0");
		Element scheduling = add(document.getDocumentElement(), "scheduling");
		add(scheduling, "client-notification").setAttribute("name", "Acquisition");
		Element layer = add(scheduling, "concurrency-layer");
		layer.setAttribute("priority", "1");
		add(layer, "scheduling-unit-ref").setAttribute("unit", "Acquisition");
		add(layer, "scheduling-unit-ref").setAttribute("unit", "Missing");
		// Written to <workspace>/<name>/src, the folder that the code generation and delivery
		// tests pass as the source folder.
		File file = new File(workspace, name + "/src/" + name + FesaConstants.DEPLOY_EXTENSION);
		FesaUtils.writeXMLDocument(document, file);
		FesaDeployUnit deployUnit = new FesaDeployUnit();
		// Loaded back from disk; "[]" asserts that the written file has no problems.
		assertEquals("[]", deployUnit.setXmlContent(FesaUtils.extractDOM(file)).toString());
		return deployUnit;
	}

	/**
	 * Creates the element in the parent's own document, appends it and returns it, so children can
	 * be chained onto it.
	 */
	private static Element add(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	@Test
	public void deployUnitFromTheTemplateOfEachVersion() throws Exception {
		for (String version : FesaConfigurator.getInstance().getFesaVersions()) {
			FesaDeployUnit deployUnit = management.createDeployment(version);
			deployUnit.setDeployUnitName("Unit");
			assertEquals("[]", new FesaDeployUnit().setXmlContent(deployUnit.getXmlContent()).toString());
			// A fresh unit has version 0.1.0, the FESA version it was made for and no classes.
			assertEquals("Unit 0.1.0 " + version + " 0", deployUnit.getDeployUnitName() + " "
					+ deployUnit.getDeployUnitVersion() + " " + deployUnit.getFesaVersion() + " "
					+ deployUnit.getClasses().size());
		}
	}

	@Test
	public void generatedCodeBuildsWithItsClassAndKeepsTheUserCode() throws Exception {
		File magnet = new File(folder.getRoot(), "Magnet");
		// The class must be generated and built first, because the unit's make links against the
		// class library.
		FesaConfigurator.getInstance().getClassManagement().synchronizeSourceCode(
				FesaClassManagementTest.newClassProject(folder.getRoot(), "Magnet", "2.0.0"), magnet);
		FesaClassManagementTest.make(magnet);
		FesaDeployUnit deployUnit = newDeployUnitProject(folder.getRoot(), "Unit", "2.0.0", "Magnet");
		File dir = new File(folder.getRoot(), "Unit");
		management.generateDeploymentCode(deployUnit, new File(dir, "src"));
		// The generated code lands in Unit/generated, next to src rather than inside it.
		assertTrue(new File(dir, "generated/cpp/Unit/code/default/UnitGenerated.h").isFile());
		run("make", "-C", dir.getPath(), "CPU=" + cpu);
		// The server and RT binaries each report the unit name, its version and how many actions
		// ran.
		assertEquals("Unit 0.1.0 Server: 1 actions run", run(dir + "/build/" + cpu + "/Unit_Server").trim());
		assertEquals("Unit 0.1.0 RT: 1 actions run", run(dir + "/build/" + cpu + "/Unit_RT").trim());

		File main = new File(dir, "src/Unit/Server/main.cpp");
		// Edits the user's main.cpp so the server prints different text; after regenerating and
		// rebuilding, the edited text must show, proving that the user file was kept.
		FesaClassManagementTest.write(main, FesaClassManagementTest.read(main).replace("actions run", "run"));
		management.generateDeploymentCode(deployUnit, new File(dir, "src"));
		run("make", "-C", dir.getPath(), "CPU=" + cpu);
		assertEquals("Unit 0.1.0 Server: 1 run", run(dir + "/build/" + cpu + "/Unit_Server").trim());
	}

	@Test
	public void deliveryBuildsTheClassAndInstallsIntoTheDeliveryFolder() throws Exception {
		File magnet = new File(folder.getRoot(), "Magnet");
		FesaConfigurator.getInstance().getClassManagement().synchronizeSourceCode(
				FesaClassManagementTest.newClassProject(folder.getRoot(), "Magnet", "1.0.0"), magnet);
		FesaDeployUnit deployUnit = newDeployUnitProject(folder.getRoot(), "Unit", "1.0.0", "Magnet");
		// The delivery folder comes from the lab pattern, with the CPU and the accelerator name
		// "lab" substituted; under the temporary home, it lies inside user.home.
		File delivery = new File(FesaConfigurator.getInstance().getLabConfigurator().getDeployUnitDeliveryDirectory()
				.replace("${" + FesaConstants.FESA_DELIVERY_PATH_CPU + "}", cpu).replace(
						"${" + FesaConstants.FESA_DELIVERY_ACCELERATOR + "}", "lab"));
		management.deliverFESADeployUnit("Unit", deployUnit, cpu, new File(folder.getRoot(), "Unit/src"), delivery);
		assertTrue(delivery.getPath().startsWith(System.getProperty("user.home")));
		assertEquals("Unit 0.1.0 RT: 1 actions run", run(new File(delivery, "Unit_RT").getPath()).trim());
		assertTrue(new File(delivery, "Unit_Server").canExecute());
		assertTrue(new File(magnet, "build/" + cpu + "/libMagnet.a").isFile());
	}
}
