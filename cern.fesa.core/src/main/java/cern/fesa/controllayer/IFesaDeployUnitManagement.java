/*
 * Service for deploy units: new deploy units, their code and their delivery.
 */
package cern.fesa.controllayer;

import java.io.File;

import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;

public interface IFesaDeployUnitManagement {

	FesaDeployUnit createDeployment(String fesaVersion) throws FesaException;

	void generateDeploymentCode(FesaDeployUnit deployUnit, File sourceDirectory) throws FesaException;

	void deliverFESADeployUnit(String projectName, FesaDeployUnit deployUnit, String cpu, File sourceDirectory,
			File deliveryDirectory) throws FesaException;
}
