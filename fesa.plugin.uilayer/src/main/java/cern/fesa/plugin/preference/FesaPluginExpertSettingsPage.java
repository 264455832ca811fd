/*
 * Shows a fixed-position expert page whose check boxes and two text fields are filled from the
 * plugin preference store and from JVM system properties, and writes them back on OK. init must
 * run before createContents, because the widgets read the store fetched there. performOk pushes
 * the choices into shared static flags for the running session, into the store and into system
 * properties. It warns the user with a Swing dialog when any box is ticked, and writes the store
 * to disk only in the cases the save box decides.
 */
package cern.fesa.plugin.preference;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preference page where the user can set the expert settings that will be used by the FESA plugin.
 */
public class FesaPluginExpertSettingsPage extends PreferencePage implements IWorkbenchPreferencePage {
    
    private static final Logger LOGGER = Logger.getLogger(FesaPluginExpertSettingsPage.class);
    
    /**
     * Set in init and cast to ScopedPreferenceStore so that performOk can call save() to persist
     * the values.
     */
    private ScopedPreferenceStore preferences;

    private Button btnDontGenerateSource;
    private Button btnDontCompileSource;
    private Button btnDontCheckRepository;
    private Button btnAllowBrokenFesaClassTemplates;
    
    /**
     * When ticked, the values are written to disk on OK. When unticked they still reach the store
     * and the static flags, but are saved only if the box was unticked during this visit.
     */
    private Button btnSaveTheseSettings;
    
    private Text fesaInstallCommand;
    private Text fesaInstallGroup;

    @Override
    protected Control createContents(Composite parent) {
        // No layout manager is set and every widget gets absolute pixel bounds, so moving or
        // resizing one means editing its rectangle. The broken-templates box sits at y 164,
        // between the repository box and the installation label, even though it is created last.
        Composite container = new Composite(parent, SWT.NONE);
        
        Label lblDefineExpertSettings = new Label(container, SWT.NONE);
        lblDefineExpertSettings.setBounds(10, 10, 190, 19);
        lblDefineExpertSettings.setText("Define expert settings");
        
        btnSaveTheseSettings = new Button(container, SWT.CHECK);
        btnSaveTheseSettings.setBounds(10, 48, 311, 23);
        btnSaveTheseSettings.setText("Save these settings permanently:");
        // Each check box starts from its stored boolean, which is false unless a value or default
        // exists for the key.
        btnSaveTheseSettings.setSelection(preferences.getBoolean(FesaPluginConstants.EXPERT_SAVE_PREFERENCES));
        
        btnDontGenerateSource = new Button(container, SWT.CHECK);
        btnDontGenerateSource.setBounds(10, 77, 401, 23);
        btnDontGenerateSource.setText("Do not generate source code during delivery");
        btnDontGenerateSource.setSelection(preferences.getBoolean(FesaPluginConstants.EXPERT_DONTGENERATE_SOUCRES));
        
        btnDontCompileSource = new Button(container, SWT.CHECK);
        btnDontCompileSource.setBounds(10, 106, 401, 23);
        btnDontCompileSource.setText("Do not compile source code during delivery");
        btnDontCompileSource.setSelection(preferences.getBoolean(FesaPluginConstants.EXPERT_DONTCOMPILE_SOURCES));
        
        btnDontCheckRepository = new Button(container, SWT.CHECK);
        btnDontCheckRepository.setBounds(10, 135, 356, 23);
        btnDontCheckRepository.setText("Do not check repository during delivery");
        btnDontCheckRepository.setSelection(preferences.getBoolean(FesaPluginConstants.EXPERT_DONTCHECKREPOSITORY));
        
        Label lblFesaClass = new Label(container, SWT.NONE);
        lblFesaClass.setBounds(10, 192, 358, 19);
        lblFesaClass.setText("FESA class / deploy unit installation settings");
        
        Label lblCommand = new Label(container, SWT.NONE);
        lblCommand.setBounds(10, 227, 85, 19);
        lblCommand.setText("Command");
        
		String delivercmd = FesaLabConstants.FESA_DELIVER_CMD;
		// The system property wins whenever it differs from the built-in constant. A value set at
		// JVM start, or written back by performOk on an earlier visit, is therefore shown instead
		// of the constant.
		if (!FesaLabConstants.FESA_DELIVER_CMD.equals(System
				.getProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF)))
			delivercmd = System
					.getProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF);
		LOGGER.debug("Deliver command (environment variable) set to " + delivercmd);
        
        fesaInstallCommand = new Text(container, SWT.BORDER);
        fesaInstallCommand.setBounds(111, 217, 262, 29);
        fesaInstallCommand.setText(delivercmd);
        
        Label lblFesaGroup = new Label(container, SWT.NONE);
        lblFesaGroup.setBounds(10, 266, 95, 19);
        lblFesaGroup.setText("FESA group");
                
		// Same rule as the deliver command: a system property that differs from the built-in
		// install group replaces it.
		String installgrp = FesaLabConstants.FESA_INSTALL_GROUP;
		if (!FesaLabConstants.FESA_INSTALL_GROUP.equals(System.getProperty(FesaLabConstants.FESA_INSTALL_GROUP_PREF)))
			installgrp = System.getProperty(FesaLabConstants.FESA_INSTALL_GROUP_PREF);
		LOGGER.debug("Install group (environment variable) set to " + installgrp);
				
        fesaInstallGroup = new Text(container, SWT.BORDER);
        fesaInstallGroup.setBounds(111, 256, 89, 29);
        fesaInstallGroup.setText(installgrp);
        
        btnAllowBrokenFesaClassTemplates = new Button(container, SWT.CHECK);
        btnAllowBrokenFesaClassTemplates.setBounds(10, 164, 338, 22);
        btnAllowBrokenFesaClassTemplates.setText("Allow broken FESA class templates");
        btnAllowBrokenFesaClassTemplates.setSelection(preferences.getBoolean(FesaPluginConstants.EXPERT_ALLOWBROKENCLASSTEMPLATES));
        
        return container;
    }

    @Override
    public void init(IWorkbench workbench) {
        preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault().getPreferenceStore();
    }

    @Override
    protected void performDefaults() {
    }

    @Override
    public boolean performOk() {
    	// These static flags take effect for the running session at once, whether or not the store
    	// is later saved to disk.
    	FesaLabConstants.FESA_DONTGENERATE = btnDontGenerateSource.getSelection();
        FesaLabConstants.FESA_DONTCOMPILE = btnDontCompileSource.getSelection();
        FesaLabConstants.FESA_DONTCHECKREPOSITORY = btnDontCheckRepository.getSelection();
        FesaConstants.FESA_ALLOW_BROKEN_CLASS_TEMPLATES = btnAllowBrokenFesaClassTemplates.getSelection();
        
    	// Read before the next line overwrites it, so the save rule below can tell that the box
    	// was just unticked: was true, now false, still saves.
    	boolean wasSaved = preferences.getBoolean(FesaPluginConstants.EXPERT_SAVE_PREFERENCES);
    	preferences.setValue(FesaPluginConstants.EXPERT_SAVE_PREFERENCES, btnSaveTheseSettings.getSelection());
        preferences.setValue(FesaPluginConstants.EXPERT_DONTGENERATE_SOUCRES, btnDontGenerateSource.getSelection());
        preferences.setValue(FesaPluginConstants.EXPERT_DONTCOMPILE_SOURCES, btnDontCompileSource.getSelection());
        preferences.setValue(FesaPluginConstants.EXPERT_DONTCHECKREPOSITORY, btnDontCheckRepository.getSelection());
        preferences.setValue(FesaPluginConstants.EXPERT_ALLOWBROKENCLASSTEMPLATES, btnAllowBrokenFesaClassTemplates.getSelection());
        
        // Writing the system properties makes the next opening of this page show the typed text,
        // because createContents prefers a property that differs from the constant.
        System.setProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF, fesaInstallCommand.getText());
        System.setProperty(FesaLabConstants.FESA_INSTALL_GROUP_PREF, fesaInstallGroup.getText());
        
        preferences.setValue(FesaLabConstants.FESA_DELIVER_COMMAND_PREF, fesaInstallCommand.getText());
        preferences.setValue(FesaLabConstants.FESA_INSTALL_GROUP_PREF, fesaInstallGroup.getText());
        
        // Any ticked box triggers the warning, including the save box on its own. It is a Swing
        // dialog opened with no parent window.
        if (btnDontGenerateSource.getSelection() || btnDontCompileSource.getSelection() || btnDontCheckRepository.getSelection() || btnSaveTheseSettings.getSelection() || btnAllowBrokenFesaClassTemplates.getSelection()) {
            JOptionPane.showMessageDialog(null, "Please note that using those settings may severely affect the behavior of the FESA plugin.\nThis may not be wise.\nThe proper functionality is not guaranteed.\nYou have been warned.");
        }
        
        // A ticked save box, or one just unticked, leads to a disk save.
        if (btnSaveTheseSettings.getSelection() || (btnSaveTheseSettings.getSelection() != wasSaved)) {
            try {
                preferences.save();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                FesaPluginUtils.showError(e.getMessage());
                // Returning false keeps the preference dialog open; the in-memory store, system
                // properties and static flags already hold the new values.
                return false;
            }
        }
        return true;
    }
}
