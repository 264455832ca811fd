/*
 * Wizard page offering the installed FESA versions, sorted, in an editable combo, and returning
 * the combo's text as the chosen version. createControl fills the combo from FesaConfigurator;
 * when exactly one version exists it is selected and the page completes at once. Otherwise the
 * page completes on the first change to the combo's text, through the modify listener.
 */
package cern.fesa.plugin.pages;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class FesaVersionSelectionWizardPage extends WizardPage {

    /**
     * The fesa version
     */
    private Combo fesaVersions;

    private static final Logger LOGGER = Logger.getLogger(FesaVersionSelectionWizardPage.class);

    /**
     * Fesa Version choosed
     */
    private String currentFesaVersion;

    public FesaVersionSelectionWizardPage() {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FESA_VERSION_TITLE));
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FESA_VERSION_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FESA_VERSION_DESCRIPTION));
    }

    /**
     * Initialize the FESA version selection wizard page
     */
    public void createControl(Composite parent) {
        SashForm sashContainer = new SashForm(parent, SWT.HORIZONTAL);
        GridLayout containerLayout = new GridLayout();
        containerLayout.numColumns = 1;
        containerLayout.marginTop = 20;
        containerLayout.marginBottom = 20;
        sashContainer.setLayout(containerLayout);
        setControl(sashContainer);

        Composite composite = new Composite(sashContainer, SWT.NONE);
        RowLayout rowLayout = new RowLayout();
        rowLayout.marginLeft = 150;
        rowLayout.marginTop = 100;
        composite.setLayout(rowLayout);

        // Without READ_ONLY the combo is editable, so the user can type a value that is not one of
        // the listed versions.
        fesaVersions = new Combo(composite, SWT.BORDER | SWT.V_SCROLL);
        RowData rowData = new RowData();
        rowData.width = 100;
        rowData.height = 30;
        fesaVersions.setLayoutData(rowData);
        fesaVersions.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                LOGGER.trace(event);
                // Any text change, whether typed or picked from the list, marks the page complete.
                setPageComplete(true);
            }
        });
        // retrieve list of available FESA versions
        String[] listFesaVersion = FesaConfigurator.getInstance().getFesaVersions();
        // Arrays.sort orders the strings in place and lexicographically, so for example "10.0"
        // sorts before "9.0".
        Arrays.sort(listFesaVersion);
        fesaVersions.setItems(listFesaVersion);

        // With zero versions or several, the page waits for the user to change the text.
        if (fesaVersions.getItemCount() == 1) {
            fesaVersions.select(0);
            setPageComplete(true);
        } else {
            setPageComplete(false);
        }
    }

    /**
     * 
     *@return The fesa version choosed
     */
    public String getCurrentFesaVersion() {
        // Reads the combo text on each call and stores it in the field, so a value given to
        // setCurrentFesaVersion is replaced here and only the combo's text is returned.
        currentFesaVersion = fesaVersions.getText();
        return currentFesaVersion;
    }

    public void setCurrentFesaVersion(String currentFesaVersion) {
        this.currentFesaVersion = currentFesaVersion;
    }

}
