package cern.fesa.plugin.tests;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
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
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.IWizardDescriptor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

/** Drives the deploy-unit wizards, editors and actions of the plug-in for the UI tests. */
final class DeployUnitSupport {

	/** Text of the message boxes closed while a test ran. */
	static final List<String> MESSAGES = new ArrayList<String>();

	static final String VERSION = FesaConfigurator.getInstance().getFesaVersions()[0];

	private static IProject classProject;

	private DeployUnitSupport() {
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** A class project made as the class wizard makes it. */
	static IProject classProject() throws Exception {
		if (classProject == null) {
			String name = "DuClass";
			IProject project = FesaPluginUtils.createCDTFesaProject(name, FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID,
					VERSION);
			FesaPluginUtils.createFesaClassProject(project, name, name, VERSION, FesaPluginConfigurator.getDefault()
					.getFesaConfigurator().getClassManagement().getFESAClassTemplates(VERSION)[0]);
			// a second field, so that "setting" is not the instance table's last column
			IFile design = project.getFile("src/" + name + ".design");
			write(design, read(design).replace("</data>", "\t<field name=\"limit\" type=\"double\"/>\n\t</data>"));
			classProject = project;
		}
		return classProject;
	}

	static IFile designFile() throws Exception {
		IFile design = classProject().getFile("src/" + classProject().getName() + ".design");
		assertTrue(design.exists());
		return design;
	}

	/** A deploy unit of the test class made through the design's "New deploy unit" menu, with one FEC. */
	static IFile deployUnit(String name, String fec) throws Exception {
		runObjectAction("cern.fesa.plugin.design.addDeployUnit", designFile(), new DialogFiller() {
			public void fill(Shell shell) {
				controls(shell, Text.class).get(0).setText(name);
				press(shell, "Next >");
				controls(shell, Combo.class).get(0).setText(VERSION);
			}
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IFile deploy = project.getFile("src/" + name + ".deploy");
		assertTrue("no deploy file; " + MESSAGES, deploy.exists());
		closeEditors();
		String text = read(deploy).replace("</information>", "</information>\n\t<class>\n\t\t<class-name>"
				+ classProject().getName() + "</class-name>\n\t\t<class-version>0.1.0</class-version>\n\t</class>");
		write(deploy, text);
		if (fec != null) {
			runObjectAction("cern.fesa.plugin.deployFile.addFEC", deploy, new DialogFiller() {
				public void fill(Shell shell) {
					controls(shell, Text.class).get(0).setText(fec);
				}
			});
		}
		return deploy;
	}

	static String read(IFile file) throws Exception {
		file.refreshLocal(0, null);
		return new String(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath()), "UTF-8");
	}

	static void write(IFile file, String text) throws Exception {
		java.nio.file.Files.write(file.getLocation().toFile().toPath(), text.getBytes("UTF-8"));
		file.refreshLocal(0, null);
	}

	interface DialogFiller {
		void fill(Shell shell) throws Exception;
	}

	/** Runs the popup-menu action of the given id on the file, filling and finishing the wizard it opens. */
	static void runObjectAction(String actionId, IFile file, DialogFiller filler) throws Exception {
		IObjectActionDelegate delegate = (IObjectActionDelegate) delegate("org.eclipse.ui.popupMenus", actionId);
		Action action = new Action() {
		};
		delegate.setActivePart(action, page().getActivePart());
		delegate.selectionChanged(action, new TreeSelection(new TreePath(new Object[] { file })));
		if (filler != null) {
			finishNextWizard(filler);
		}
		closeMessagesLater();
		delegate.run(action);
		waitJobs();
	}

	/** Opens the file in its editor and runs the editor toolbar action of the given id. */
	static IEditorPart runEditorAction(String actionId, IFile file, DialogFiller filler) throws Exception {
		IEditorPart editor = IDE.openEditor(page(), file);
		page().getWorkbenchWindow().getShell().forceActive();
		IEditorActionDelegate delegate = (IEditorActionDelegate) delegate("org.eclipse.ui.editorActions", actionId);
		Action action = new Action() {
		};
		delegate.setActiveEditor(action, editor);
		if (filler != null) {
			finishNextWizard(filler);
		}
		closeMessagesLater();
		delegate.run(action);
		waitJobs();
		return editor;
	}

	static Object delegate(String point, String actionId) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
			for (IConfigurationElement action : contribution.getChildren("action")) {
				if (actionId.equals(action.getAttribute("id"))) {
					return action.createExecutableExtension("class");
				}
			}
		}
		throw new AssertionError("no action " + actionId);
	}

	/** A wizard of the new or export wizard registry in a dialog that does not block. */
	static WizardDialog openWizard(String id, Object selected) throws Exception {
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
		if (descriptor == null) {
			descriptor = PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(id);
		}
		IWorkbenchWizard wizard = descriptor.createWizard();
		wizard.init(PlatformUI.getWorkbench(), selected == null ? StructuredSelection.EMPTY : new StructuredSelection(
				selected));
		WizardDialog dialog = new WizardDialog(page().getWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Presses the button of the shell with the given label (without mnemonic), which must be enabled. */
	static void press(Shell shell, String label) {
		for (Button button : controls(shell, Button.class)) {
			if (button.getText().replace("&", "").equals(label)) {
				assertTrue(label + " disabled; " + MESSAGES, button.isEnabled());
				button.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Once a wizard dialog shows up, fills it and presses Finish; message boxes are closed meanwhile. */
	static void finishNextWizard(final DialogFiller filler) {
		final Display display = Display.getCurrent();
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof WizardDialog) {
						try {
							filler.fill(shell);
							closeMessagesLater();
							press(shell, "Finish");
						} catch (Throwable e) {
							MESSAGES.add("filling failed: " + e);
							((WizardDialog) shell.getData()).close();
						}
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	/** Closes the message boxes opened in the next seconds, keeping their text. */
	static void closeMessagesLater() {
		final Display display = Display.getCurrent();
		final long end = System.currentTimeMillis() + 20000;
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						StringBuilder text = new StringBuilder(shell.getText());
						for (Label label : controls(shell, Label.class)) {
							text.append(": ").append(label.getText());
						}
						MESSAGES.add(text.toString());
						((MessageDialog) shell.getData()).close();
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(300, this);
				}
			}
		});
	}

	/** Runs the event loop until the jobs are done (at most two minutes) and half a second has passed. */
	static void waitJobs() {
		closeMessagesLater();
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 500;
		long limit = end + 120000;
		display.timerExec(1000, new Runnable() {
			public void run() {
				if (System.currentTimeMillis() < limit) {
					display.timerExec(1000, this);
				}
			}
		});
		while (System.currentTimeMillis() < end
				|| (!Job.getJobManager().isIdle() && System.currentTimeMillis() < limit)) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	static void spin(long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		display.timerExec((int) millis, new Runnable() {
			public void run() {
			}
		});
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/** Closes the editors and any wizard left open by a failed test. */
	static void closeEditors() {
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getData() instanceof WizardDialog) {
				((WizardDialog) shell.getData()).close();
			}
		}
		page().closeAllEditors(false);
	}

	/** Deletes the projects the deploy-unit tests made, so their markers do not reach other tests. */
	static void deleteProjects() throws Exception {
		closeEditors();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.getName().startsWith("Du")) {
				project.delete(true, true, null);
			}
		}
		classProject = null;
	}

	static File fecFolder(IFile deploy, String fec) {
		return new File(deploy.getProject().getLocation().toFile(), "src/test/" + fec);
	}

	/** The instance file of the FEC folder. */
	static File instanceOf(File fec) {
		File[] files = fec.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".instance")) {
				return files[i];
			}
		}
		throw new AssertionError("no instance file in " + fec + "; " + MESSAGES);
	}

	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(controls((Composite) child, type));
			}
		}
		return found;
	}
}
