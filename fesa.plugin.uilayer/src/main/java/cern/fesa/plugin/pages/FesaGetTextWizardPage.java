package cern.fesa.plugin.pages;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page with a single text field for a new name. The wizard checks the name in canFinish,
 * so every change updates the wizard buttons.
 */
public class FesaGetTextWizardPage extends WizardPage {

    /**
     * Message key of the label in front of the field.
     */
    protected String labelKey = FesaPluginConstants.ADD_NAME;

    private Text text;

    public FesaGetTextWizardPage() {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_DESIGN_TITLE));
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_DESIGN_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_DESIGN_DESCRIPTION));
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        new Label(container, SWT.NONE).setText(FesaPluginConfigurator.getMessage(labelKey));
        text = new Text(container, SWT.BORDER | SWT.SINGLE);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                textChanged();
            }
        });
        setControl(container);
        text.setFocus();
    }

    protected void textChanged() {
        getContainer().updateButtons();
    }

    /**
     * @return the text typed, trimmed; empty before the page is shown
     */
    public String getText() {
        return (text == null) ? "" : text.getText().trim();
    }
}
