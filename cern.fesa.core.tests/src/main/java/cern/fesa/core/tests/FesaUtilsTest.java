/*
 * Tests of the core helpers: template parameters and parse errors.
 */
package cern.fesa.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaException;

/**
 * Each test calls a FesaUtils helper directly and needs no configurator or files.
 */
public class FesaUtilsTest {

	@Test
	public void replacesKnownParametersAndLeavesOthers() {
		Map<String, String> parameters = new HashMap<String, String>();
		// The "$" in the value must come out literally, as the expected "My$Class" shows.
		parameters.put("className", "My$Class");
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, "1.0.0");
		// Placeholders with no entry in the map, here ${cpu} and ${classVersion}, are left
		// untouched.
		assertEquals("/v/1.0.0/${cpu}/My$Class_${classVersion}_inherited.xml", FesaUtils.replaceParameters("/v/${"
				+ FesaConstants.FESA_RELEASE_PARAMETER + "}/${" + FesaConstants.FESA_DELIVERY_PATH_CPU + "}/"
				+ FesaConstants.FESA_INHERITED_VIEW_FILE, parameters));
	}

	@Test
	public void parseErrorGivesItsLine() {
		try {
			// The <information> element is never closed, so the parser fails at the third line.
			FesaUtils.extractDOM("<class-design>\n<information>\n</class-design>", "/tmp/A.design");
			fail();
		} catch (FesaException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Line 3:"));
		}
	}
}
