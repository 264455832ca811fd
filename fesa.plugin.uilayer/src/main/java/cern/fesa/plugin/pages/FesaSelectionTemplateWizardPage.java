/*
 * Wizard page showing, as radio buttons, the FESA class templates available for a FESA version,
 * plus an "Other..." radio that opens an XML file dialog for a custom template. The version
 * arrives through setFesaVersion, which rebuilds the buttons via redrawButtons; until a non-empty
 * version is set the group stays empty. A mouse press, a keyboard selection or the file dialog
 * each write currentSelection, which getTemplate returns. enableButtons(false) disposes the
 * buttons and clears the selection, and enableButtons(true) shows the group and rebuilds them.
 */
package cern.fesa.plugin.pages;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClassTemplate;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

public class FesaSelectionTemplateWizardPage extends WizardPage implements MouseListener {

    private static final Logger LOGGER = Logger.getLogger(FesaSelectionTemplateWizardPage.class);

    /**
     * Keeps the current selected FESA class template.
     */
    private FesaClassTemplate currentSelection = null;

    /**
     * Keeps FESA templates list.
     */
    private FesaClassTemplate[] templates;

    /**
     * Parent panel for buttons.
     */
    private Group buttonsPanel;

    private Button openButton;

    /**
     * 
     * The FESAVersion
     */
    private String fesaVersion;

    /**
     * FesaClassTemplateWizardPage.
     */
    public FesaSelectionTemplateWizardPage() {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_DESIGN_TEMPLATE_TITLE));
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_DESIGN_TEMPLATE_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_DESIGN_TEMPLATE_DESCRIPTION));
    }

    /**
     * Initialize the template selection wizard page
     */
    public void createControl(Composite parent) {

        SashForm sashContainer = new SashForm(parent, SWT.HORIZONTAL);
        GridLayout containerLayout = new GridLayout();
        containerLayout.numColumns = 1;
        containerLayout.marginTop = 20;
        containerLayout.marginBottom = 20;
        sashContainer.setLayout(containerLayout);
        setControl(sashContainer);

        buttonsPanel = new Group(sashContainer, SWT.HORIZONTAL);
        GridLayout gridLayout = new GridLayout();
        buttonsPanel.setLayout(gridLayout);
        // Set after setLayout, which still takes effect because GridLayout reads numColumns each
        // time it lays out; one column stacks the radios vertically.
        gridLayout.numColumns = 1;

        Composite composite = new Composite(sashContainer, SWT.NONE);
        RowLayout rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;
        composite.setLayout(rowLayout);

        try {
            // If setFesaVersion has not been called yet, fesaVersion is null and redrawButtons
            // only logs, leaving the group empty.
            redrawButtons();
        } catch (FesaException e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError((new FesaException()).getMessage());
        }

    }

    public void mouseDoubleClick(MouseEvent e) {
    }

    /**
     * Updates the set of buttons representing the templates available for the current FESA version.
     * 
     * @throws FesaException
     */
    private void redrawButtons() throws FesaException {

        IFesaClassManagement classManagement = FesaConfigurator.getInstance().getClassManagement();
        // A null or empty version skips the rebuild and leaves the existing buttons and selection
        // untouched.
        if (fesaVersion != null && !fesaVersion.equals("")) {
            // First remove previous buttons
            if (buttonsPanel.getChildren().length > 0) {
                // Disposing a child removes it from getChildren, so index 0 is taken until the
                // group is empty; the cast holds because only Buttons are ever added to this
                // group.
                while (buttonsPanel.getChildren().length > 0) {
                    Button c = (Button) buttonsPanel.getChildren()[0];
                    c.dispose();
                }
            }

            // Then retrieve the templates and create the buttons

            templates = classManagement.getFESAClassTemplates(fesaVersion);
            // The group is empty after the removal above, so a full set of buttons is created on
            // every rebuild.
            if (buttonsPanel.getChildren().length == 0) {
                for (int i = 0; i < templates.length; i++) {
                    Button button = new Button(buttonsPanel, SWT.RADIO);
                    button.setText(templates[i].getTemplateName());
                    button.addMouseListener(this);
                    // Arrow keys select a radio without a mouse press.
                    button.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent event) {
                            if (((Button) event.widget).getSelection()) {
                                // The index comes from the button's data and points into the
                                // templates array created together with these buttons.
                                currentSelection = templates[((Integer) event.widget.getData()).intValue()];
                            }
                        }
                    });
                    // The Integer ties the button to its templates entry; mouseDown and the
                    // selection listener read it back, and the Other radio has no Integer data,
                    // which is how mouseDown skips it.
                    button.setData(new Integer(i));
                    button.setToolTipText(templates[i].getDescription());
                    button.pack();
                    // Only the first radio is preselected, matching the reset of currentSelection
                    // to templates[0] after the loop.
                    if (i == 0) {
                        button.setSelection(true);
                    }
                }
                // we create "other" button and event listener
                openButton = new Button(buttonsPanel, SWT.RADIO);
                openButton.setText("Other...");
                openButton.setToolTipText("Choose Template...");
                openButton.pack();
                openButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        // A radio also reports its deselection, when another template is chosen.
                        if (!((Button) event.widget).getSelection()) {
                            return;
                        }
                        FileDialog fDialog = new FileDialog(getShell(), SWT.OPEN);
                        String[] filterExtensions = { "*.xml" };
                        fDialog.setFilterExtensions(filterExtensions);
                        // Returns the full chosen path, or null on cancel, in which case the
                        // previous selection is kept.
                        String selectedFileName = fDialog.open();
                        if (selectedFileName != null) {
                            // For "/work/templates/my.tmpl.xml" pos is the last separator, giving
                            // filePath "/work/templates" and fileName "my.tmpl.xml".
                            int pos = selectedFileName.lastIndexOf(File.separator);
                            String filePath = selectedFileName.substring(0, pos);
                            String fileName = selectedFileName.substring(pos + 1, selectedFileName.length());
                            // A file name without a dot is the template name as it is.
                            int dot = fileName.lastIndexOf(".");
                            // Uses the name up to the last dot ("my.tmpl" in the example), an
                            // empty string, the folder and the file name.
                            currentSelection = new FesaClassTemplate(fileName.substring(0, dot < 0 ? fileName.length() : dot), "", filePath, fileName);
                        }
                    }
                });

            }

            // The first template matches the preselected first button; a version without templates
            // has none.
            currentSelection = templates.length > 0 ? templates[0] : null;
            // The page is marked complete even when the version has no templates and
            // currentSelection is null.
            setPageComplete(true);
            // Lays out the group again so the newly created buttons get sized and placed.
            buttonsPanel.layout();
        } else {
            LOGGER.debug("No fesa version set");
        }
    }

    /**
     * Intercepts the click on a button to select it as the current chosen template.
     */
    public void mouseDown(MouseEvent e) {
        if (e.widget instanceof Button) {
            Button button = (Button) e.widget;
            if (button.getData() instanceof Integer) {
                Integer index = (Integer) button.getData();
                // templates is the array the clicked button was built from, so the stored index is
                // in range.
                currentSelection = templates[index.intValue()];
                setPageComplete(true);
            }
        }
    }

    public void mouseUp(MouseEvent e) {
    }

    /**
     * Return the template selected by the user via the graphic interface.
     * 
     * @return the template choosed.
     */
    public FesaClassTemplate getTemplate() {
        return currentSelection;
    }

    /**
     * @param currentSelection
     *            the currentSelection to set
     */
    public void setCurrentSelection(FesaClassTemplate currentSelection) {
        this.currentSelection = currentSelection;
    }

    /**
     * With a non-empty version this needs createControl to have run first, because redrawButtons
     * uses buttonsPanel.
     */
    public void setFesaVersion(String fesaVersion) {
        this.fesaVersion = fesaVersion;
        try {
            redrawButtons();
        } catch (FesaException e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        }
    }

    public void enableButtons(boolean radioEnable) {
        if (radioEnable) {
            try {
                // The group is shown again before the rebuild, undoing the hiding done by
                // enableButtons(false).
                buttonsPanel.setVisible(true);
                redrawButtons();
            } catch (FesaException e) {
                LOGGER.error(e.getMessage(), e);
                FesaPluginUtils.showError(e.getMessage());
            }
        } else if (!radioEnable) {
            // Disables by disposing the buttons and hiding the panel, which a later
            // enableButtons(true) shows again with new buttons.
            if (!buttonsPanel.isDisposed()) {
                while (buttonsPanel.getChildren().length > 0) {
                    Button c = (Button) buttonsPanel.getChildren()[0];
                    c.dispose();
                }
                buttonsPanel.setVisible(false);
            }
            // In disabled mode the page still counts as complete, so getTemplate returns null to
            // its caller.
            currentSelection = null;
            setPageComplete(true);

        }

    }

}
