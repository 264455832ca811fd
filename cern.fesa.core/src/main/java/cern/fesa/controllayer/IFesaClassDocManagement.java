/*
 * Service for class documentation.
 */
package cern.fesa.controllayer;

import java.io.File;

import cern.fesa.model.FesaClassDoc;
import cern.fesa.model.FesaException;

public interface IFesaClassDocManagement {

	/**
	 * null when the FESA version has no documentation template.
	 */
	FesaClassDoc createClassDoc(String fesaVersion) throws FesaException;

	void generateHtmlCode(FesaClassDoc classDoc, File docDirectory) throws FesaException;
}
