package cern.fesa.plugin.actions.fileBase;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.job.FesaSynchronizeClassCodeJob;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * <p>
 * Action that synchronize class ready code with fesa file.
 * </p>
 */
public class FesaClassSynchronizeCodeAction extends FesaFileBaseAction {
	private static final Logger LOGGER = Logger.getLogger(FesaClassSynchronizeCodeAction.class);

	{
		// The base run() fills this model from the selected file before performAction is called.
		fesaDocument = new FesaClass();
	}

	/**
	 * @throws FesaException
	 *             if an error occur during action
	 */
	@Override
	public void performAction() throws FesaException {
		FesaClass fesaClass = (FesaClass) fesaDocument;

		File folder = null;
		// If no class directory is found the failure is only logged and no job is scheduled.
		try {
			folder = FesaUtils.getClassDirectory(file.getLocation().toFile());
		} catch (FesaException e) {
			// FIXME Do we have to display an error message?
			LOGGER.error(e.getMessage(), e);
			return;
		}

		// Runs as a background job, so this returns before the code is synchronized.
		FesaSynchronizeClassCodeJob job = new FesaSynchronizeClassCodeJob(fesaClass, folder);
		job.schedule();
	}

}
