/*
 * Sets the repository preferences (user name, password and automatic sharing) through the
 * preference dialog, then creates a class and a deploy unit with their new-project wizards and
 * checks each one with the svn command line. After the class project is deleted from the workspace
 * only, the class wizard must keep Finish disabled for that name and enable it for a new one. The
 * finally block turns sharing off in both the preference store and the configurator, so later
 * tests in the same workbench create unshared projects.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

/**
 * With "Share new projects automatically" set in the repository preferences, the class and
 * deploy-unit wizards put a new project into the local repository and leave a committed working
 * copy with its ignore list in the workspace; a name already in the repository is refused.
 */
public class RepositoryFlowTest {

	@Test
	public void newProjectsAreSharedAndTheirNamesRefused() throws Exception {
		// Reactivates the workbench window and starts collecting message boxes into MESSAGES,
		// which create checks for emptiness.
		WorkbenchSupport.start();
		PreferenceDialog preferences = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), "cern.fesa.plugin.preferences.repository", null, null);
		// Without blocking, open returns at once, so the test can fill the page's widgets while
		// the dialog is showing.
		preferences.setBlockOnOpen(false);
		preferences.open();
		// controls walks the widget tree depth-first, so the page's first two Text fields are
		// taken as user name and password.
		java.util.List<Text> texts = WorkbenchSupport.controls(((IPreferencePage) preferences.getSelectedPage())
				.getControl(), Text.class);
		texts.get(0).setText("tester");
		texts.get(1).setText("secret-12");
		// The checkbox is looked up by its label across the whole dialog shell.
		for (Button box : WorkbenchSupport.controls(preferences.getShell(), Button.class)) {
			if (box.getText().startsWith("Share new projects")) {
				box.setSelection(true);
			}
		}
		// press throws if the button is missing or disabled, so the test stops here if the
		// settings cannot be applied.
		WorkbenchSupport.press(preferences.getShell(), "Apply and Close");
		try {
			createSharedAndRefuseName();
		} finally {
			// other tests create projects without sharing them
			FesaPluginConfigurator.getDefault().getPreferenceStore().setValue(
					FesaPluginConstants.REPOSITORY_SHAREAUTOMATICALLY, false);
			// The configurator's runtime flag is reset as well as the stored preference.
			FesaConfigurator.getInstance().getRepositoryConfigurator().setShareAutomatically(false);
		}
	}

	private static void createSharedAndRefuseName() throws Exception {
		// uniqueName keeps the last eight digits of the clock, e.g. 1234567890123 ms gives
		// "Shared67890123".
		String name = WorkbenchSupport.uniqueName("Shared");
		String classes = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoClass();
		String deployUnits = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoDeployUnit();
		// Only the class wizard has a template page, so only it is passed true.
		assertShared(create("cern.fesa.plugin.wizards.addFesaProject", name, true), classes);
		assertShared(create("cern.fesa.plugin.wizards.addDeployUnit", name + "DU", false), deployUnits);

		// the class is gone from the workspace but still in the repository: its name is refused
		ResourcesPlugin.getWorkspace().getRoot().getProject(name).delete(true, true, null);
		WizardDialog dialog = WorkbenchSupport.open(wizard("cern.fesa.plugin.wizards.addFesaProject"));
		Shell shell = dialog.getShell();
		Text nameText = WorkbenchSupport.controls(shell, Text.class).get(0);
		nameText.setText(name);
		// Passing true presses Next twice, which moves the wizard past the version page to the
		// template page.
		chooseVersion(shell, true);
		// enabled also returns false when there is no Finish button at all.
		assertFalse(WorkbenchSupport.enabled(shell, "Finish"));
		nameText.setText(name + "New");
		assertTrue(WorkbenchSupport.enabled(shell, "Finish"));
		dialog.close();
	}

	private static INewWizard wizard(String id) throws Exception {
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id)
				.createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		return wizard;
	}

	/**
	 * Returns the workspace handle for the name whether or not the wizard created the project, so
	 * assertShared checks that the project is open.
	 */
	private static IProject create(String wizardId, String name, boolean templatePage) throws Exception {
		WizardDialog dialog = WorkbenchSupport.open(wizard(wizardId));
		Shell shell = dialog.getShell();
		WorkbenchSupport.controls(shell, Text.class).get(0).setText(name);
		chooseVersion(shell, templatePage);
		WorkbenchSupport.press(shell, "Finish");
		// Waits until five polls 100 ms apart in a row find no jobs, or until a minute has passed.
		WorkbenchSupport.waitForJobs();
		// Any message box shown during creation counts as a failure and its text is printed.
		assertTrue(WorkbenchSupport.MESSAGES.toString(), WorkbenchSupport.MESSAGES.isEmpty());
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** Next to the version page, where 2.0.0 is chosen, then Next to the template page if there is one. */
	private static void chooseVersion(Shell shell, boolean templatePage) {
		WorkbenchSupport.press(shell, "Next");
		Combo versions = WorkbenchSupport.controls(shell, Combo.class).get(0);
		// If 2.0.0 is not listed, indexOf gives -1, which SWT's select ignores.
		versions.select(versions.indexOf("2.0.0"));
		if (templatePage) {
			WorkbenchSupport.press(shell, "Next");
		}
	}

	private static void assertShared(IProject project, String repository) throws Exception {
		assertTrue(project.isOpen());
		File workingCopy = project.getLocation().toFile();
		assertTrue(new File(workingCopy, ".svn").isDirectory());
		// The working copy's ignore list must name the generated folder.
		assertTrue(svn("propget", "svn:ignore", workingCopy.getPath()).contains("generated"));
		String url = repository + "/" + project.getName();
		String list = svn("list", "-R", url);
		assertTrue(list, list.contains(".project") && list.contains("src/"));
		// Quiet svn log prints n+1 separator lines around n revision lines; one revision gives 3
		// lines and two give 5, so more than 4 means at least two commits.
		assertTrue(svn("log", "-q", url).split("\n").length > 4);
	}

	/**
	 * --non-interactive stops svn from waiting on a prompt, and merging stderr into stdout means
	 * error text reaches the assertions.
	 */
	private static String svn(String... arguments) throws Exception {
		String[] command = new String[arguments.length + 2];
		command[0] = "svn";
		command[1] = "--non-interactive";
		System.arraycopy(arguments, 0, command, 2, arguments.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// All output is read before waitFor, so svn cannot stall on a full pipe.
		process.waitFor();
		return out.toString();
	}
}
