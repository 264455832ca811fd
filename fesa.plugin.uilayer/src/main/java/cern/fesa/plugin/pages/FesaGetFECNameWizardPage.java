package cern.fesa.plugin.pages;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Wizard page for the name of a new FEC of a deploy unit. It is complete only for a valid name
 * that the deploy unit does not have yet.
 */
public class FesaGetFECNameWizardPage extends FesaGetTextWizardPage {

    private static final Logger LOGGER = Logger.getLogger(FesaGetFECNameWizardPage.class);

    /**
     * FEC names are host names: letters, digits, '-' and '_'.
     */
    private static final String FEC_NAME_PATTERN = "[A-Za-z0-9][A-Za-z0-9_\\-]*";

    /** The selected deploy-unit file */
    public File file;

    /** The deploy unit read from that file */
    public FesaDeployUnit fesaDeployUnit;

    public FesaGetFECNameWizardPage() {
        labelKey = FesaPluginConstants.SELECT_FEC_NAME;
        setPageComplete(false);
    }

    @Override
    protected void textChanged() {
        String name = getText();
        String error = null;
        if (name.isEmpty()) {
            error = FesaPluginConstants.FILE_NAME_NOT_SPECIFIED;
        } else if (!name.matches(FEC_NAME_PATTERN) || isExistingFec(name)) {
            error = FesaPluginConstants.FILE_NAME_NOT_VALID;
        }
        setErrorMessage(error == null ? null : FesaPluginConfigurator.getMessage(error));
        setPageComplete(error == null);
        super.textChanged();
    }

    private boolean isExistingFec(String name) {
        try {
            return Arrays.asList(FesaUtils.getFECNames(file, fesaDeployUnit.getDeployUnitName())).contains(name);
        } catch (FesaException e) {
            // no FEC folder yet
            LOGGER.debug(e.getMessage(), e);
            return false;
        }
    }
}
