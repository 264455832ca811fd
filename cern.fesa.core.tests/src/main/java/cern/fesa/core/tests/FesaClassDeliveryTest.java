/*
 * Tests of class delivery with the deliver command stand-in (../stubs/bin/fesa-deliver from the
 * test module folder, or the folder named by the system property fesa.stubs): what was built lands
 * in the delivery folder and the views in the views folder, and each expert flag skips its step.
 * The lab folders are made to point into a temporary folder by loading the lab settings again with
 * another user.home. The repository check is left out (FESA_DONTCHECKREPOSITORY): the classes here
 * are not shared.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;

/**
 * Every test here changes process-wide state: static flags on FesaLabConstants, the user.home and
 * deliver-command system properties, and the configurator singleton. So setUp and tearDown must
 * bracket each test, and tearDown clears all three flags even though a test may set only some of
 * them.
 */
public class FesaClassDeliveryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final IFesaClassManagement management = FesaConfigurator.getInstance().getClassManagement();

	/**
	 * Captured when JUnit builds the test instance, which happens before setUp replaces user.home,
	 * so tearDown can put the real home back.
	 */
	private final String home = System.getProperty("user.home");

	/**
	 * Design model of the project Magnet, loaded from the design file that setUp writes; addField
	 * changes it in memory only.
	 */
	private FesaClass fesaClass;

	private File src;

	/**
	 * CPU name reported by the lab settings loaded under the temporary home; it is used both for
	 * delivering and for the build and delivery folder names.
	 */
	private String cpu;

	@Before
	public void setUp() throws Exception {
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = true;
		// Must come before initialize on the next line, because the lab folders are read from
		// user.home there; in the other order they would point into the real home.
		System.setProperty("user.home", folder.newFolder("home").getPath());
		FesaConfigurator.getInstance().initialize();
		// The relative default "../stubs" is resolved against the working directory when
		// getAbsolutePath runs, so the command path no longer depends on where the deliver step is
		// started.
		System.setProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF, new File(System.getProperty("fesa.stubs",
				"../stubs"), "bin/fesa-deliver").getAbsolutePath());
		// The class is created with version parts 0, 1, 0, so its version is 0.1.0, which
		// delivery() and the assertions expect.
		fesaClass = FesaClassManagementTest.newClassProject(folder.getRoot(), "Magnet", "2.0.0");
		// Same layout as newClassProject writes: <workspace>/Magnet/src holds the design file.
		src = new File(folder.getRoot(), "Magnet/src");
		cpu = FesaConfigurator.getInstance().getLabConfigurator().getCpu();
	}

	@After
	public void tearDown() throws Exception {
		FesaLabConstants.FESA_DONTGENERATE = false;
		FesaLabConstants.FESA_DONTCOMPILE = false;
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = false;
		System.clearProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF);
		System.setProperty("user.home", home);
		// Reloads the lab settings under the restored home, so later test classes in the same JVM
		// see the normal folders.
		FesaConfigurator.getInstance().initialize();
	}

	/**
	 * Builds the expected class delivery folder by filling the placeholders of the lab's delivery
	 * directory pattern. It uses release 2.0.0, the CPU, class Magnet, version 0.1.0 and the
	 * development state. If these differ from what deliverFESAClass uses, the file checks in the
	 * tests look in the wrong folder.
	 */
	private File delivery() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, "2.0.0");
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, cpu);
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_NAME, "Magnet");
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_VERSION, "0.1.0");
		parameters.put("STATE", FesaLabConstants.FESA_STATE_DEVELOPMENT);
		return new File(FesaUtils.replaceParameters(FesaConfigurator.getInstance().getLabConfigurator()
				.getClassDeliveryDirectory(), parameters));
	}

	/**
	 * Appends a bool field to the first data element of the in-memory model. The design file on
	 * disk is not rewritten, so the field reaches the generated code only through the model passed
	 * to deliverFESAClass.
	 */
	private void addField(String name) {
		Element field = fesaClass.getXmlContent().createElement("field");
		field.setAttribute("name", name);
		field.setAttribute("type", "bool");
		fesaClass.getXmlContent().getElementsByTagName("data").item(0).appendChild(field);
	}

	@Test
	public void deliversWhatWasBuiltAndPublishesTheViews() throws Exception {
		// With no expert flag set, one call generates, compiles, delivers and publishes the views.
		management.deliverFESAClass(fesaClass, cpu, src);
		assertTrue(new File(delivery(), "libMagnet.a").isFile());
		assertTrue(new File(delivery(), "include/Magnet/MagnetGenerated.h").isFile());
		assertTrue(new File(folder.getRoot(), "Magnet/generated/xml/Magnet_instantiation.xsd").isFile());
		// getFesaClasses lists the delivered classes of one FESA version: one entry after a single
		// delivery for 2.0.0, and none for 1.0.0.
		assertEquals(1, management.getFesaClasses("2.0.0").size());
		FesaClass delivered = management.getFesaClasses("2.0.0").get(0);
		assertEquals("Magnet 0.1.0 false", delivered.getName() + " " + delivered.getVersion() + " "
				+ delivered.isOperational());
		assertTrue(management.getFesaClasses("1.0.0").isEmpty());
	}

	@Test
	public void eachExpertFlagSkipsItsStep() throws Exception {
		// A first full delivery gives the baseline header and library; its library timestamp is
		// what the later steps compare against.
		management.deliverFESAClass(fesaClass, cpu, src);
		File header = new File(folder.getRoot(), "Magnet/generated/cpp/MagnetGenerated.h");
		File library = new File(folder.getRoot(), "Magnet/build/" + cpu + "/libMagnet.a");
		long built = library.lastModified();

		// The new field appears in the header only if code generation runs again, which makes it a
		// marker for the generate step.
		addField("ready");
		FesaLabConstants.FESA_DONTGENERATE = true;
		management.deliverFESAClass(fesaClass, cpu, src);
		// With generation skipped, the header still has the content of the first delivery.
		assertFalse(FesaClassManagementTest.read(header).contains("ready"));

		FesaLabConstants.FESA_DONTGENERATE = false;
		// Generation runs again, so the header gains the field, but the unchanged library
		// timestamp shows that compilation was skipped.
		FesaLabConstants.FESA_DONTCOMPILE = true;
		management.deliverFESAClass(fesaClass, cpu, src);
		assertTrue(FesaClassManagementTest.read(header).contains("ready"));
		assertEquals(built, library.lastModified());

		FesaLabConstants.FESA_DONTCOMPILE = false;
		// With every flag cleared, compilation runs again and the library must be newer than the
		// baseline.
		management.deliverFESAClass(fesaClass, cpu, src);
		assertTrue(library.lastModified() > built);
	}
}
