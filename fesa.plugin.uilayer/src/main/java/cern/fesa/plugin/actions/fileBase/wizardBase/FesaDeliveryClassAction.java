/*
 * Opens the delivery export wizard for a class; the constructor sets a new FesaClass document and
 * the wizard ID.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.model.FesaClass;
import cern.fesa.plugin.wizard.export.FesaDeliveryClassWizard;

public class FesaDeliveryClassAction extends FesaExportBaseAction {

    public FesaDeliveryClassAction() {
        this.fesaDocument = new FesaClass();
        this.id = FesaDeliveryClassWizard.ID;
    }
}
