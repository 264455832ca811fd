/*
 * Service for class designs: templates, new class models, code, views and delivery.
 */
package cern.fesa.controllayer;

import java.io.File;
import java.util.List;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaClassTemplate;
import cern.fesa.model.FesaException;

public interface IFesaClassManagement {

	FesaClass createNewClassModel(FesaClassTemplate template, String fesaVersion, String className, int major,
			int minor, int tiny) throws FesaException;

	FesaClassTemplate[] getFESAClassTemplates(String fesaVersion) throws FesaException;

	/**
	 * @deprecated the classes delivered for a FESA version; may be null
	 */
	@Deprecated
	List<FesaClass> getFesaClasses(String fesaVersion) throws FesaException;

	void synchronizeSourceCode(FesaClass fesaClass, File classDirectory) throws FesaException;

	void generateInheritedView(FesaClass fesaClass, File classDirectory) throws FesaException;

	void generateSchedulingView(FesaClass fesaClass, File classDirectory) throws FesaException;

	void deliverFESAClass(FesaClass fesaClass, String cpu, File sourceDirectory) throws FesaException;
}
