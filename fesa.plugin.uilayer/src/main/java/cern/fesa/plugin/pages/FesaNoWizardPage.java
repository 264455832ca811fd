package cern.fesa.plugin.pages;

import cern.fesa.plugin.core.FesaPluginConfigurator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Placeholder page shown when a wizard cannot work on the selection. It shows why and is never
 * complete, so Finish stays disabled.
 */
public class FesaNoWizardPage extends WizardPage {

    private String message;

    /**
     * @param messageKey
     *            key of the fesaMessages text to show
     */
    public FesaNoWizardPage(String messageKey) {
        super(messageKey);
        message = FesaPluginConfigurator.getMessage(messageKey);
        setTitle(message);
        setErrorMessage(message);
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout());
        new Label(container, SWT.WRAP).setText(message);
        setControl(container);
    }
}
