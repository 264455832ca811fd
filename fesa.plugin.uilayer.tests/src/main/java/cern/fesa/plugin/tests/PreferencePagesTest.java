/*
 * Checks through the live workbench that the plug-in bundle is active and that each preference
 * page passes a change on once its OK button is pressed. Depending on the page, the change goes to
 * the preference store, the configurators, a system property or secure storage. Dialogs open
 * without blocking, and widgets are found by walking the page's control tree with controls, so the
 * tests rely on the order in which each page creates its combos, texts and buttons. Prompts raised
 * on OK are closed in two ways: SWT shells by a repeating timer in applyAndClose, and Swing
 * dialogs by the polling thread from closeSwingWarning.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import gsi.fesa.labcontrollayer.FesaLabConstants;

/**
 * The plug-in starts with the workbench, and each FESA preference page, opened under Window >
 * Preferences, stores a change that the configurators then hold.
 */
public class PreferencePagesTest {

	@Test
	public void pluginIsActiveAfterStartUp() {
		Bundle bundle = FrameworkUtil.getBundle(FesaPluginConfigurator.class);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// The plug-in's configurator must be the very same singleton, so it is compared with ==
		// rather than equals.
		assertTrue(FesaPluginConfigurator.getDefault().getFesaConfigurator() == FesaConfigurator.getInstance());
		assertTrue(FesaConfigurator.getInstance().getFesaVersions().length >= 2);
	}

	@Test
	public void rootPageOpens() {
		PreferenceDialog dialog = open("cern.fesa.plugin.preferences");
		assertTrue(controls(page(dialog), Control.class).size() > 1);
		applyAndClose(dialog);
	}

	@Test
	public void frameworkPageSetsCpu() {
		String[] cpus = FesaConfigurator.getInstance().getLabConfigurator().getCpus();
		// The CPU is set to "none" first, so the later assertion cannot pass on a value left by an
		// earlier run.
		FesaConfigurator.getInstance().getLabConfigurator().setCpu("none");
		PreferenceDialog dialog = open("cern.fesa.plugin.preferences.fwk");
		Combo cpu = controls(page(dialog), Combo.class).get(0);
		// The page stores the combo's index: with 3 CPUs, picking the last stores 2 in the
		// preference store and cpus[2] in the lab configurator.
		cpu.select(cpus.length - 1);
		applyAndClose(dialog);
		assertEquals(cpus[cpus.length - 1], FesaConfigurator.getInstance().getLabConfigurator().getCpu());
		assertEquals(cpus.length - 1, FesaPluginConfigurator.getDefault().getPreferenceStore().getInt(FesaPluginConstants.CPU));
		// a text typed into the CPU and auto save boxes picks no entry: the stored ones are kept
		int delay = FesaPluginConfigurator.getDefault().getPreferenceStore().getInt(FesaPluginConstants.SAVE_DELAY);
		dialog = open("cern.fesa.plugin.preferences.fwk");
		for (Combo combo : controls(page(dialog), Combo.class)) {
			combo.setText("typed");
		}
		applyAndClose(dialog);
		assertEquals(cpus[cpus.length - 1], FesaConfigurator.getInstance().getLabConfigurator().getCpu());
		assertEquals(cpus.length - 1, FesaPluginConfigurator.getDefault().getPreferenceStore().getInt(FesaPluginConstants.CPU));
		assertEquals(delay, FesaPluginConfigurator.getDefault().getPreferenceStore().getInt(FesaPluginConstants.SAVE_DELAY));
	}

	@Test
	public void logPageSetsDirectory() throws Exception {
		String dir = System.getProperty("java.io.tmpdir");
		PreferenceDialog dialog = open("cern.fesa.plugin.preferences.log");
		// The first Text on the log page is the directory field; the applied value must reach the
		// fesaLog.directory system property unchanged.
		controls(page(dialog), Text.class).get(0).setText(dir);
		applyAndClose(dialog);
		assertEquals(dir, System.getProperty("fesaLog.directory"));
	}

	@Test
	public void repositoryPageKeepsPasswordInSecureStorage() throws Exception {
		PreferenceDialog dialog = open("cern.fesa.plugin.preferences.repository");
		List<Text> texts = controls(page(dialog), Text.class);
		// Login is the first text and password the second; the null default means the
		// secure-storage assertion also fails if the key was never written.
		texts.get(0).setText("tester");
		texts.get(1).setText("secret-1");
		applyAndClose(dialog);
		assertEquals("tester", FesaConfigurator.getInstance().getRepositoryConfigurator().getLogin());
		assertEquals("secret-1", FesaConfigurator.getInstance().getRepositoryConfigurator().getPassword());
		assertEquals("secret-1", SecurePreferencesFactory.getDefault().node("fesa.plugin.uilayer")
				.get(FesaPluginConstants.REPOSITORY_PASSWORD, null));
	}

	@Test
	public void expertPageSetsFlags() {
		PreferenceDialog dialog = open("cern.fesa.plugin.preferences.expert");
		for (Button box : controls(page(dialog), Button.class)) {
			// Only boxes whose label starts with "Do not compile" are ticked; the warning thread
			// is started before applying, because the Swing prompt appears while OK is handled.
			if (box.getText().startsWith("Do not compile")) {
				box.setSelection(true);
			}
		}
		Thread warning = closeSwingWarning();
		applyAndClose(dialog);
		warning.interrupt();
		assertTrue(FesaLabConstants.FESA_DONTCOMPILE);
		// The flag is a static field, so it is reset to keep later tests from running with
		// compilation off; the reset does not run if the assertion above fails.
		FesaLabConstants.FESA_DONTCOMPILE = false;
	}

	@Test
	public void validationPageSetsLevel() {
		PreferenceDialog dialog = open("cern.fesa.plugin.preferences.validation");
		// Selecting index 1 of the first combo must store level 2 both in the preference store and
		// in the configurator.
		controls(page(dialog), Combo.class).get(0).select(1);
		applyAndClose(dialog);
		assertEquals(2, FesaPluginConfigurator.getDefault().getPreferenceStore().getInt(FesaPluginConstants.ERROR_LEVEL));
		assertEquals(2, FesaConfigurator.getInstance().getValidationLevel());
	}

	private static PreferenceDialog open(String pageId) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// createPreferenceDialogOn opens the dialog on the page with the given id, and
		// setBlockOnOpen(false) lets open() return at once so the test can fill the page on the UI
		// thread.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, pageId, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Presses the dialog's OK button ("Apply and Close"), closing any message box it opens. */
	private static void applyAndClose(PreferenceDialog dialog) {
		final Display display = Display.getCurrent();
		final Shell dialogShell = dialog.getShell();
		// Every second, the timer closes any other active shell while the dialog is still open,
		// which dismisses a message box raised by OK; it reschedules itself until the dialog is
		// disposed. The OK handler runs synchronously within notifyListeners, and a modal box
		// opened there runs its own event loop, in which this timer fires.
		display.timerExec(1000, new Runnable() {
			public void run() {
				Shell active = display.getActiveShell();
				if (!dialogShell.isDisposed() && active != null && active != dialogShell && !active.isDisposed()) {
					active.close();
				} else if (!dialogShell.isDisposed()) {
					display.timerExec(1000, this);
				}
			}
		});
		// Every button whose text contains "Apply and Close" is pressed.
		for (Button button : controls(dialogShell, Button.class)) {
			if (button.getText().contains("Apply and Close")) {
				button.notifyListeners(SWT.Selection, null);
			}
		}
		// The dialog stays open if the page refuses the values, which makes this assertion fail.
		assertTrue(dialogShell.isDisposed());
	}

	/** The expert page warns with a Swing message box: it is closed from a thread of its own. */
	private static Thread closeSwingWarning() {
		// The thread is not a daemon, so the caller must interrupt it; it stops at the next loop
		// check or while sleeping.
		Thread thread = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isVisible()) {
							window.dispose();
						}
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.start();
		return thread;
	}

	private static Control page(PreferenceDialog dialog) {
		return ((IPreferencePage) dialog.getSelectedPage()).getControl();
	}

	/**
	 * Walks the tree depth-first, parent before children, so indexes such as get(0) follow the
	 * order in which the page creates its widgets; root itself is included when it matches.
	 */
	private static <T> List<T> controls(Control root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (type.isInstance(root)) {
			result.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				result.addAll(controls(child, type));
			}
		}
		return result;
	}
}
