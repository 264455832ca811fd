/*
 * Service for FECs and their instance files, and the instantiation schemas.
 */
package cern.fesa.controllayer;

import java.io.File;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;

/**
 * Operations on FECs, their instance files and the instantiation schemas; every method reports
 * failure as a FesaException.
 */
public interface IFesaInstantiationManagement {

	/**
	 * @return the FEC folder created in testDirectory
	 */
	File createFecStructure(String fecName, File testDirectory, FesaDeployUnit deployUnit) throws FesaException;

	/**
	 * Returns an instance model of the deploy unit for the FEC named fecName, given its instance
	 * file and schema file.
	 */
	FesaInstantiationClass createNewInstance(FesaDeployUnit deployUnit, File instanceFile, File schemaFile,
			String fecName) throws FesaException;

	/**
	 * Takes an existing instance and a FEC folder and returns an instance model.
	 */
	FesaInstantiationClass promoteInstance(FesaDeployUnit deployUnit, FesaInstantiationClass instance, File fec)
			throws FesaException;

	/**
	 * Updates the instantiation schema of a class, in classDirectory.
	 */
	void updateInstantiationClassSchema(FesaClass fesaClass, File classDirectory) throws FesaException;

	/**
	 * Updates the instantiation schema of a deploy unit, in deployUnitDirectory.
	 */
	void updateInstantiationDeployUnitSchema(FesaDeployUnit deployUnit, File deployUnitDirectory)
			throws FesaException;
}
