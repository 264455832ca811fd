/*
 * Promotes a deployment unit's instances: performAction passes the document and the selected file
 * to a background job and returns once the job is scheduled.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.job.FesaPromoteInstancesJob;

/**
 * Deploment Unit Promoting job
 * 
 * 
 */
public class FesaPromoteInstancesAction extends FesaFileBaseAction {
    public FesaPromoteInstancesAction() {
        fesaDocument = new FesaDeployUnit();
    }

    @Override
    public void performAction() throws FesaException {
        // The cast holds while fesaDocument is still the FesaDeployUnit set in the constructor.
        FesaPromoteInstancesJob job = new FesaPromoteInstancesJob((FesaDeployUnit) fesaDocument, file);
        job.schedule();
    }

}
