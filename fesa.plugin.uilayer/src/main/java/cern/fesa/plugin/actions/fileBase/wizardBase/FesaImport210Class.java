/*
 * Opens FesaImport210ClassWizard through the inherited run, using the current workbench selection.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.plugin.wizard.Import.FesaImport210ClassWizard;

public class FesaImport210Class extends FesaWizardBaseAction {

    public FesaImport210Class() {
        this.id = FesaImport210ClassWizard.ID;
    }

}
