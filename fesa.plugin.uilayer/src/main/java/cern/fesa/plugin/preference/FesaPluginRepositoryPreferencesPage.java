/*
 * Provides the workbench preference page for repository access, editing a login, a password and an
 * auto-share flag for new projects. init must run before createContents because the checkbox is
 * seeded from the preference store that init assigns. performOk writes the login and flag to the
 * plugin preference store and puts the password in Eclipse secure storage. It then pushes all
 * three values into the controllayer repository configurator, which is also where the login and
 * password fields get their first values.
 */
package cern.fesa.plugin.preference;

import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * 
 * This class is the controller of the FESA preferences page of the Repository
 * 
 * 
 */
public class FesaPluginRepositoryPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final Logger LOGGER = Logger.getLogger(FesaPluginRepositoryPreferencesPage.class);

	/**
	 * Assigned in init and read by createContents and performOk, so it is null until init has run.
	 */
	private ScopedPreferenceStore preferences;

	private Text loginText;

	private Text passwordText;

	private Button btnShareNewProjects;

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite entryTable = new Composite(parent, SWT.NONE);
		// The login and password fields are seeded from this controllayer configurator, not from
		// the preference store, while the checkbox below reads the store.
		FesaRepositoryConfigurator fesaRepositoryConfigurator = FesaPluginConfigurator.getDefault()
				.getFesaConfigurator().getRepositoryConfigurator();
		// Create the layout for the widgets
		GridData data = new GridData(GridData.FILL_VERTICAL);
		entryTable.setLayoutData(data);
		GridLayout layout = new GridLayout();
		entryTable.setLayout(layout);

		Label text = new Label(entryTable, SWT.NONE);
		text.setText("Set parameters ");

		Composite loginComposite = new Composite(entryTable, SWT.NONE);
		GridLayout loginLayout = new GridLayout();
		loginLayout.numColumns = 2;
		loginComposite.setLayout(loginLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		loginComposite.setLayoutData(data);

		Label login = new Label(loginComposite, SWT.NONE);
		login.setText("Login:");

		loginText = new Text(loginComposite, SWT.BORDER);
		loginText.setText(fesaRepositoryConfigurator.getLogin());
		data = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
		loginText.setLayoutData(data);

		Composite passwordComposite = new Composite(entryTable, SWT.NONE);
		GridLayout passwordLayout = new GridLayout();
		passwordLayout.numColumns = 2;
		passwordComposite.setLayout(passwordLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		passwordComposite.setLayoutData(data);

		Label password = new Label(passwordComposite, SWT.NONE);
		password.setText("Password:");

		// SWT.PASSWORD masks the typed characters in the field.
		passwordText = new Text(passwordComposite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setText(fesaRepositoryConfigurator.getPassword());
		data = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
		passwordText.setLayoutData(data);

		// Empty label as spacer
		new Label(entryTable, SWT.NONE);
		// button for sharing new projects with the repository
		btnShareNewProjects = new Button(entryTable, SWT.CHECK);
		btnShareNewProjects.setText("Share new projects automatically");
		// Needs the preference store from init; without it this line would throw a
		// NullPointerException.
		boolean selected = preferences.getBoolean(FesaPluginConstants.REPOSITORY_SHAREAUTOMATICALLY);
		btnShareNewProjects.setSelection(selected);

		return entryTable;
	}

	@Override
	public void init(IWorkbench workbench) {
		preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault().getPreferenceStore();
		// Runs before createContents, so whatever it sets up is in place before the password field
		// reads getPassword.
		FesaPluginConfigurator.getDefault().setPassword();
	}

	/**
	 * @see PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Only the login is reset; the password and checkbox keep their current widget values, and
		// performOk saves the result at once rather than waiting for OK.
		loginText.setText(preferences.getDefaultString(FesaPluginConstants.REPOSITORY_LOGIN));
		performOk();
	}

	/**
	 * @see PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Stored on the preference store
		preferences.setValue(FesaPluginConstants.REPOSITORY_LOGIN, loginText.getText());
		preferences.setValue(FesaPluginConstants.REPOSITORY_SHAREAUTOMATICALLY, btnShareNewProjects.getSelection());

		// Store with encryption the password using Eclipse
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		// The password is kept under a secure-storage node named by the plugin id, apart from the
		// plain preference store; the final true argument asks Eclipse to encrypt it.
		ISecurePreferences node = root.node(FesaPluginConfigurator.PLUGIN_ID);
		try {
			// The store is saved first, so an IOException here skips both the password put and the
			// flush.
			preferences.save();
			node.put(FesaPluginConstants.REPOSITORY_PASSWORD, passwordText.getText(), true);
			// Flushing the root writes the secure storage to disk; without it the new password is
			// held only in memory.
			root.flush();
		} catch (IOException e) {
			LOGGER.error(e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (StorageException e) {
			LOGGER.error(e);
			FesaPluginUtils.showError(e.getMessage());
		}

		// Updates the controllayer values
		FesaRepositoryConfigurator fesaRepositoryConfigurator = FesaPluginConfigurator.getDefault()
				.getFesaConfigurator().getRepositoryConfigurator();
		// The controllayer is updated even when saving failed, so the running session uses the
		// entered values either way.
		fesaRepositoryConfigurator.setLogin(loginText.getText());
		fesaRepositoryConfigurator.setPassword(passwordText.getText());
		fesaRepositoryConfigurator.setShareAutomatically(btnShareNewProjects.getSelection());

		// Always returns true, so the page closes even after a storage error has been shown.
		return true;
	}
}
