/*
 * Converts class projects to framework version 2.0.0 in two ways through the workbench, and checks
 * each result with assertConverted. assertConverted parses the design file into a FesaClass and
 * reads its version and its description elements. The first test drives the project update action
 * delegate directly, handing it a two-project tree selection. The second runs the import wizard on
 * a design written from the 1.0.0 template into a temporary folder. Both wait for workspace jobs
 * before checking and expect WorkbenchSupport.MESSAGES to stay empty.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.plugin.core.FesaPluginConstants;

/**
 * The FESA version of several projects selected together is updated from their context menu, and a
 * class of an older framework version is imported from a folder outside the workspace with File >
 * Import > FESA; both convert the designs to the chosen version.
 */
public class ProjectVersionsTest {

	@Test
	public void updatesVersionOfSelectedProjects() throws Exception {
		WorkbenchSupport.start();
		String name = WorkbenchSupport.uniqueName("Multi");
		IProject first = WorkbenchSupport.classProject(name + "A", "1.0.0");
		IProject second = WorkbenchSupport.classProject(name + "B", "1.0.0");
		WorkbenchSupport.waitForJobs();

		// The delegate gets the calls the workbench would make, in the same order: the active
		// part, then the selection, then run; the empty Action only serves as the IAction those
		// calls need.
		IObjectActionDelegate delegate = (IObjectActionDelegate) WorkbenchSupport
				.popupAction("cern.fesa.plugin.project.updateVersion");
		Action action = new Action() {
		};
		delegate.setActivePart(action, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActivePart());
		// Each project is its own one-segment tree path, as when two items are selected side by
		// side in an explorer.
		delegate.selectionChanged(action, new TreeSelection(new TreePath[] { new TreePath(new Object[] { first }),
				new TreePath(new Object[] { second }) }));
		// the action's wizard blocks: choose 2.0.0 and press Finish once it shows
		final Display display = Display.getCurrent();
		// A one-element array lets the timer's anonymous Runnable record success, since a local it
		// captures must be final.
		final boolean[] finished = { false };
		// run blocks until the wizard closes, so this timer polls every 500 ms for a visible shell
		// whose data is a WizardDialog, and it stops rescheduling once it has pressed Finish. If
		// 2.0.0 is missing, indexOf returns -1 and SWT ignores select(-1).
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof WizardDialog) {
						Combo versions = WorkbenchSupport.controls(shell, Combo.class).get(0);
						versions.select(versions.indexOf("2.0.0"));
						WorkbenchSupport.press(shell, "Finish");
						finished[0] = true;
						return;
					}
				}
				display.timerExec(500, this);
			}
		});
		delegate.run(action);
		WorkbenchSupport.waitForJobs();
		// finished shows that the wizard was actually reached and completed by the timer.
		assertTrue(finished[0]);
		assertTrue(WorkbenchSupport.MESSAGES.toString(), WorkbenchSupport.MESSAGES.isEmpty());
		for (IProject project : new IProject[] { first, second }) {
			assertConverted(new File(project.getLocation().toFile(), "src/" + project.getName() + ".design"));
			// the include paths follow the version
			String settings = cern.fesa.plugin.view.workspace.ExplorerTest.cproject(project);
			// The C project settings must name only the 2.0.0 framework path once the version
			// changes.
			assertTrue(settings, settings.contains("/framework/2.0.0/") && !settings.contains("/framework/1.0.0/"));
		}
	}

	@Test
	public void importsOlderClassFromFolder() throws Exception {
		WorkbenchSupport.start();
		String name = WorkbenchSupport.uniqueName("Old");
		File folder = Files.createTempDirectory("fesa210").toFile();
		File src = new File(folder, "src");
		src.mkdirs();
		// The 1.0.0 template has its class name, class version and release placeholders filled in,
		// and it is written to src/ of a folder outside the workspace.
		String design = new String(Files.readAllBytes(new File(FesaConfigurator.getInstance().getVersionDirectory(
				"1.0.0"), "templates/Device.design").toPath()), "UTF-8");
		Files.write(new File(src, name + ".design").toPath(), design.replace("${className}", name).replace(
				"${classVersion}", "0.1.0").replace("${fesaRelease}", "1.0.0").getBytes("UTF-8"));

		IImportWizard wizard = (IImportWizard) PlatformUI.getWorkbench().getImportWizardRegistry().findWizard(
				"cern.fesa.plugin.wizards.import210Class").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = WorkbenchSupport.open(wizard);
		Shell shell = dialog.getShell();
		// The first text on the first page is the source folder; after Next, the first combo picks
		// the target version.
		WorkbenchSupport.controls(shell, Text.class).get(0).setText(folder.getAbsolutePath());
		WorkbenchSupport.press(shell, "Next");
		Combo versions = WorkbenchSupport.controls(shell, Combo.class).get(0);
		versions.select(versions.indexOf("2.0.0"));
		WorkbenchSupport.press(shell, "Finish");
		WorkbenchSupport.waitForJobs();
		assertTrue(WorkbenchSupport.MESSAGES.toString(), WorkbenchSupport.MESSAGES.isEmpty());

		// The import must create an open workspace project named after the class, with the
		// class-project nature and the design under src/.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		assertTrue(project.isOpen());
		assertTrue(project.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID));
		assertTrue(project.getFile("src/" + name + ".design").exists());
		assertConverted(project.getFile("src/" + name + ".design").getLocation().toFile());
	}

	/** Converted to 2.0.0 by the stylesheet of that version, which adds the description. */
	private static void assertConverted(File designFile) throws Exception {
		FesaClass fesaClass = new FesaClass();
		// flushContent loads the parsed DOM into the model; exactly one description element is
		// expected, the one the 2.0.0 conversion adds.
		fesaClass.flushContent(FesaUtils.extractDOM(designFile));
		assertEquals("2.0.0", fesaClass.getFesaVersion());
		assertEquals(1, fesaClass.getXmlContent().getElementsByTagName("description").getLength());
	}
}
