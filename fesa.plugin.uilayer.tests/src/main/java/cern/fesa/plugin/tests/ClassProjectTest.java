/*
 * Tests the class project wizards and the project menu conversions the way a user drives them, and
 * holds UI helpers shared with ClassEditorTest. openWizard opens a new-wizard without blocking,
 * templatePage fills the name and version and moves to the template page, and press fires the
 * first visible button whose label contains the text. closeMessageBoxes must be scheduled before
 * the step that opens a modal box, since its timer closes the box later from the event loop and
 * records the text in CLOSED. pump runs the event loop for a time, then while jobs run.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.CExternalSetting;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.editor.FesaClassEditor;
import cern.fesa.plugin.pages.FesaSelectionTemplateWizardPage;
import cern.fesa.plugin.utils.ExternalProjectSettings;

/**
 * Class projects made the way a user makes them: File > New > FESA wizards and the project context
 * menu. The static helpers are shared with {@link ClassEditorTest}.
 */
public class ClassProjectTest {

	@Test
	public void newClassProjectWizardCreatesProjectAndOpensDesign() throws Exception {
		// The dialog is returned still open, on the template page.
		WizardDialog dialog = templatePage("WizClass");
		// the template buttons, disabled and enabled again, offer the templates anew
		FesaSelectionTemplateWizardPage templates = (FesaSelectionTemplateWizardPage) dialog.getCurrentPage();
		templates.enableButtons(false);
		templates.enableButtons(true);
		assertNotNull(templates.getTemplate());
		press(dialog, "Finish");
		// Once Finish completes, the dialog's shell is gone or disposed.
		assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("WizClass");
		assertTrue(project.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID));
		assertTrue(project.hasNature(CCProjectNature.CC_NATURE_ID));
		assertTrue(project.getFolder("src").exists());
		assertTrue(project.getFolder("generated").exists());
		assertTrue(project.getFile("src/WizClass.design").exists());
		// The expected path is the first framework include path with ${fesaRelease} set to 2.0.0
		// and ${cpu} set to the lab CPU.
		assertTrue(includePaths(project).toString(), includePaths(project).contains(
				FesaConfigurator.getInstance().getLabConfigurator().getDeliveryIncludesFWK()[0]
						.replace("${fesaRelease}", "2.0.0").replace("${cpu}",
								FesaConfigurator.getInstance().getLabConfigurator().getCpu())));
		// The wizard leaves the new design open in the active editor.
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		assertTrue(editor instanceof FesaClassEditor);
		assertEquals("WizClass.design", editor.getEditorInput().getName());
	}

	@Test
	public void newClassProjectWizardReportsFailedCreation() throws Exception {
		// a file where the project folder would go: the project cannot be made
		java.io.File blocker = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("Blocked").toFile();
		// An empty regular file takes the place of the project folder "Blocked".
		java.nio.file.Files.write(blocker.toPath(), new byte[0]);
		try {
			WizardDialog dialog = templatePage("Blocked");
			CLOSED.clear();
			press(dialog, "Finish");
			// This gives the 500 ms closer time to catch the error box.
			pump(1500);
			// On failure the wizard stays open.
			assertFalse(dialog.getShell().isDisposed());
			assertTrue(CLOSED.toString(), CLOSED.toString().contains("Blocked"));
			dialog.close();
		} finally {
			// The file is removed even if an assertion failed.
			blocker.delete();
		}
	}

	@Test
	public void newClassProjectWizardChecksName() throws Exception {
		WizardDialog dialog = openWizard("cern.fesa.plugin.wizards.addFesaProject");
		// The first visible Text is the class name field.
		Text name = controls(dialog.getShell(), Text.class).get(0);
		name.setText("lowerCase");
		assertTrue(dialog.getErrorMessage().contains("upper-case"));
		// This name has 30 characters and must be rejected as too long.
		name.setText("ANameLongerThanTwentyFourChars");
		assertTrue(dialog.getErrorMessage().contains("too long"));
		name.setText("GoodName");
		// A null error message means the name is accepted.
		assertEquals(null, dialog.getErrorMessage());
		dialog.close();
	}

	@Test
	public void emptyClassProjectWizardCreatesClassProject() throws Exception {
		WizardDialog dialog = openWizard("cern.fesa.plugin.wizards.newFesaClassProject");
		controls(dialog.getShell(), Text.class).get(0).setText("EmptyClass");
		press(dialog, "Finish");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("EmptyClass");
		assertTrue(project.isOpen());
		assertTrue(project.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID));
		assertTrue(project.hasNature(CProjectNature.C_NATURE_ID));
		assertTrue(project.hasNature(CCProjectNature.CC_NATURE_ID));
	}

	@Test
	public void projectMenuConvertsProjects() throws Exception {
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("PlainClass");
		// A plain project with no natures, to be converted.
		plain.create(null);
		plain.open(null);
		runPopupAction("cern.fesa.plugin.project.convertToClass", plain);
		assertTrue(plain.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID));
		assertTrue(plain.hasNature(CProjectNature.C_NATURE_ID));
		assertTrue(plain.hasNature(CCProjectNature.CC_NATURE_ID));

		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("PlainUnit");
		other.create(null);
		other.open(null);
		runPopupAction("cern.fesa.plugin.project.convertToDeployUnit", other);
		assertTrue(other.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID));
		// The deploy-unit conversion adds the deploy nature only, not the class nature.
		assertFalse(other.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID));
	}

	/** The include folders the project's FESA settings provider gives CDT for its first configuration. */
	private static List<String> includePaths(IProject project) {
		List<String> paths = new ArrayList<String>();
		ICConfigurationDescription cfg = CoreModel.getDefault().getProjectDescription(project).getConfigurations()[0];
		// The FESA external settings provider must be registered on the first configuration before
		// its entries are read.
		assertTrue(Arrays.asList(cfg.getExternalSettingsProviderIds()).contains(ExternalProjectSettings.ID));
		for (CExternalSetting setting : new ExternalProjectSettings().getSettings(project, cfg)) {
			for (ICSettingEntry entry : setting.getEntries()) {
				if (entry.getKind() == ICSettingEntry.INCLUDE_PATH) {
					paths.add(entry.getName());
				}
			}
		}
		return paths;
	}

	// ------------------------------------------------------------------ helpers shared by the UI tests

	/** Opens a wizard of the workbench's new-wizard registry, not blocking. */
	static WizardDialog openWizard(String id) throws Exception {
		// findWizard returns null for an unknown id, which makes this call fail.
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id).createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(shell(), (IWizard) wizard);
		// The dialog does not block, so open returns and the caller drives the dialog directly.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** The new-class wizard on its template page, for the class of the given name and FESA 2.0.0. */
	static WizardDialog templatePage(String name) throws Exception {
		WizardDialog dialog = openWizard("cern.fesa.plugin.wizards.addFesaProject");
		controls(dialog.getShell(), Text.class).get(0).setText(name);
		press(dialog, "Next");
		// The first visible combo lists the FESA versions; SWT ignores select(-1) when 2.0.0 is
		// missing.
		Combo versions = controls(dialog.getShell(), Combo.class).get(0);
		versions.select(versions.indexOf("2.0.0"));
		press(dialog, "Next");
		return dialog;
	}

	/** Presses the dialog's button whose label contains text, closing any message box it opens. */
	static void press(WizardDialog dialog, String text) {
		// The closer is scheduled before the press, because the press may open a modal message
		// box.
		closeMessageBoxes(dialog.getShell());
		for (Button button : controls(dialog.getShell(), Button.class)) {
			// Mnemonic '&' signs are removed, and a containing match lets "Next" match labels such
			// as "Next >".
			if (button.getText().replace("&", "").contains(text)) {
				assertTrue(text + " enabled", button.isEnabled());
				button.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Runs the action a plugin.xml popup-menu contribution declares, on the given element. */
	static void runPopupAction(String actionId, Object element) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"org.eclipse.ui.popupMenus")) {
			for (IConfigurationElement action : contribution.getChildren("action")) {
				if (actionId.equals(action.getAttribute("id"))) {
					IObjectActionDelegate delegate = (IObjectActionDelegate) action.createExecutableExtension("class");
					Action proxy = new Action() {
					};
					delegate.setActivePart(proxy, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.getActivePart());
					// The delegate gets a one-element tree selection, as from the project
					// explorer.
					delegate.selectionChanged(proxy, new TreeSelection(new TreePath(new Object[] { element })));
					closeMessageBoxes(shell());
					// The workbench window is made the active shell, since the actions act on it.
					activateWorkbench();
					delegate.run(proxy);
					return;
				}
			}
		}
		throw new AssertionError("no action " + actionId);
	}

	/** The texts of the message boxes closed by {@link #closeMessageBoxes(Shell)}. */
	static final List<String> CLOSED = new ArrayList<String>();

	/** Closes, from the event loop, every dialog that opens over the given shell until it goes. */
	static void closeMessageBoxes(final Shell owner) {
		final Display display = Display.getCurrent();
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell active : display.getShells()) {
					// Only MessageDialog shells other than the owner and not yet disposed are
					// closed.
					if (active.getData() instanceof MessageDialog && active != owner && !active.isDisposed()) {
						String text = "";
						for (org.eclipse.swt.widgets.Label label : controls(active, org.eclipse.swt.widgets.Label.class)) {
							CLOSED.add(label.getText());
							text = (text + " " + label.getText()).trim();
						}
						// the other tests' watcher would have noted it
						ClassJobs.messages.add(text);
						active.close();
					}
				}
				// The closer reschedules every 500 ms until the owner is disposed; for the
				// workbench window it keeps running.
				if (!owner.isDisposed()) {
					display.timerExec(500, this);
				}
			}
		});
	}

	/** Runs the event loop for about ms milliseconds, then until no job is running. */
	static void pump(long ms) throws Exception {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + ms;
		// The loop runs until ms has passed, then continues while jobs are busy for at most 20 s
		// more; e.g. pump(300) returns after 300 ms when idle, and after 20.3 s at most.
		while (System.currentTimeMillis() < end || !Job.getJobManager().isIdle() && System.currentTimeMillis() < end + 20000) {
			if (!display.readAndDispatch()) {
				// A short sleep, rather than display.sleep, keeps the time checks running when no
				// event comes.
				Thread.sleep(20);
			}
		}
	}

	/** The actions act on the active shell, as when the user clicks them. */
	static void activateWorkbench() throws Exception {
		// There are up to 50 tries with 100 ms of pumping each, so at least 5 s before giving up.
		for (int i = 0; i < 50 && shell().getDisplay().getActiveShell() != shell(); i++) {
			shell().forceActive();
			pump(100);
		}
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			// Only visible controls are collected, but the walk still goes into every composite,
			// visible or not.
			if (type.isInstance(child) && child.isVisible()) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(controls((Composite) child, type));
			}
		}
		return found;
	}
}
