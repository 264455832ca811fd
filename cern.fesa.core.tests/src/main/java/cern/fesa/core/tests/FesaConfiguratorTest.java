/*
 * Tests of the configuration: the FESA versions found in the resource folders, local folder first.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;

/**
 * Changes the local resource folder on the configurator singleton; the After method resets it so
 * that only the built-in versions are seen afterwards.
 */
public class FesaConfiguratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetLocalResources() throws Exception {
		FesaConfigurator.getInstance().setLocalResources("");
		// Rescans the versions, because clearing the local folder alone does not change the list
		// that was already found.
		FesaConfigurator.getInstance().initFesaVersions();
	}

	/**
	 * Creates the files this test gives a version folder: schemas/class-design.xsd, a doc folder
	 * and the metamodel doc file. The folder "notes" lacks them and is not listed.
	 */
	private void addVersion(String version) throws Exception {
		File schemas = new File(folder.getRoot(), version + "/schemas");
		schemas.mkdirs();
		new File(schemas, "class-design.xsd").createNewFile();
		new File(folder.getRoot(), version + "/doc").mkdirs();
		new File(folder.getRoot(), version + "/" + FesaConstants.FESA_METAMODEL_DOC).createNewFile();
	}

	@Test
	public void findsVersionsLocalFolderFirst() throws Exception {
		FesaConfigurator configurator = FesaConfigurator.getInstance();
		configurator.initialize();
		// Without a local folder, only the built-in versions 1.0.0 and 2.0.0 are found.
		assertEquals("[1.0.0, 2.0.0]", Arrays.toString(configurator.getFesaVersions()));

		addVersion("3.0.0");
		addVersion("2.0.0");
		new File(folder.getRoot(), "notes").mkdir();
		configurator.setLocalResources(folder.getRoot().getPath());
		configurator.initFesaVersions();

		// The local versions come first in sorted order (2.0.0, 3.0.0), then the built-in versions
		// missing locally (1.0.0). The 2.0.0 in both places appears once.
		assertEquals("[2.0.0, 3.0.0, 1.0.0]", Arrays.toString(configurator.getFesaVersions()));
		// For 2.0.0, the local copy shadows the built-in one; 1.0.0 exists only built in, so it
		// resolves to the built-in resources.
		assertTrue(FesaUtils.getModelResourceURL(FesaConstants.FESA_METAMODEL_DOC, "2.0.0").toString().startsWith(
				folder.getRoot().toURI().toString()));
		assertTrue(FesaUtils.getModelResourceURL(FesaConstants.FESA_METAMODEL_DOC, "1.0.0").toString().endsWith(
				"/1.0.0/" + FesaConstants.FESA_METAMODEL_DOC));
	}
}
