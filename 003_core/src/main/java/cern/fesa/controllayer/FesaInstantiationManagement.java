/*
 * Service for FECs and their instance files, and the instantiation schemas. The instantiation
 * schema of a class (made by code/class-instance-schema.xsl of its FESA version) describes the
 * element of the class in instance files.
 */
package cern.fesa.controllayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;

public class FesaInstantiationManagement implements IFesaInstantiationManagement {

	private static final Logger LOGGER = Logger.getLogger(FesaInstantiationManagement.class);

	private static final String CLASS_SCHEMA_STYLESHEET = "code/class-instance-schema.xsl";

	/** Deploy units and instances come with part 3 of the core */
	private static final String NOT_YET = "Deploy-unit instances are not available in this version of the FESA core";

	public File createFecStructure(String fecName, File testDirectory, FesaDeployUnit deployUnit)
			throws FesaException {
		throw new FesaException(NOT_YET);
	}

	public FesaInstantiationClass createNewInstance(FesaDeployUnit deployUnit, File instanceFile, File schemaFile,
			String fecName) throws FesaException {
		throw new FesaException(NOT_YET);
	}

	public FesaInstantiationClass promoteInstance(FesaDeployUnit deployUnit, FesaInstantiationClass instance,
			File fec) throws FesaException {
		throw new FesaException(NOT_YET);
	}

	/**
	 * Writes <C>/generated/xml/FESA_CLASS_INSTANCE_SCHEMA_FILE.
	 */
	public void updateInstantiationClassSchema(FesaClass fesaClass, File classDirectory) throws FesaException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("className", fesaClass.getName());
		File schema = new File(classDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY + File.separator
				+ FesaUtils.replaceParameters(FesaConstants.FESA_CLASS_INSTANCE_SCHEMA_FILE, parameters));
		FesaClassManagement.writeIfChanged(schema, FesaClassManagement.transform(FesaClassManagement.getResource(
				fesaClass, CLASS_SCHEMA_STYLESHEET), fesaClass.getXmlContent(), new HashMap<String, String>()));
		LOGGER.info("Instantiation schema of " + fesaClass.getName() + " written into " + schema);
	}

	public void updateInstantiationDeployUnitSchema(FesaDeployUnit deployUnit, File deployUnitDirectory)
			throws FesaException {
		throw new FesaException(NOT_YET);
	}
}
