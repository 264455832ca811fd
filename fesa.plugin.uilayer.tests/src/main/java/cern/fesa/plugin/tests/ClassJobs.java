package cern.fesa.plugin.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;

/**
 * What the class-job tests share: a class project made the way the new-class wizard makes it
 * (without sharing), the editor and popup action delegates as plugin.xml contributes them, a
 * wizard dialog driven while the action that opened it waits, and the message boxes, closed and
 * kept.
 */
final class ClassJobs {

	/** Texts of the message boxes closed since the last {@link #watchMessageBoxes()}. */
	static final List<String> messages = new ArrayList<String>();

	private static boolean watching;

	interface Filler {
		void fill(Shell shell) throws Exception;
	}

	static IProject createClassProject(String name, String version) throws Exception {
		activateWorkbenchWindow();
		IProject project = FesaPluginUtils.createCDTFesaProject(name, FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID,
				version);
		FesaPluginUtils.createFesaClassProject(project, name, name, version, FesaConfigurator.getInstance()
				.getClassManagement().getFESAClassTemplates(version)[0]);
		FolderStructureBuilderUtils.createClassStructure(ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.toFile(), name);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		assertTrue(project.getFile("src/" + name + ".design").exists());
		return project;
	}

	/** As when the user works in the IDE, its window is the active shell. */
	static void activateWorkbenchWindow() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		shell.forceActive();
		long end = System.currentTimeMillis() + 5000;
		while (Display.getCurrent().getActiveShell() != shell && System.currentTimeMillis() < end) {
			flush();
		}
	}

	static IFile design(IProject project) {
		return project.getFile("src/" + project.getName() + ".design");
	}

	static IEditorPart open(IFile file) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		return IDE.openEditor(page, file);
	}

	/** Runs the action of org.eclipse.ui.editorActions with this id on the editor. */
	static void runEditorAction(String id, IEditorPart editor) throws Exception {
		IEditorActionDelegate delegate = (IEditorActionDelegate) delegate("org.eclipse.ui.editorActions", id);
		Action action = new Action() {
		};
		delegate.setActiveEditor(action, editor);
		delegate.run(action);
	}

	/** Runs the action of org.eclipse.ui.popupMenus with this id on the file, selected in a tree. */
	static void runPopupAction(String id, IFile file) throws Exception {
		IObjectActionDelegate delegate = (IObjectActionDelegate) delegate("org.eclipse.ui.popupMenus", id);
		Action action = new Action() {
		};
		delegate.setActivePart(action, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActivePart());
		delegate.selectionChanged(action, new TreeSelection(new TreePath(new Object[] { file })));
		delegate.run(action);
	}

	private static Object delegate(String point, String id) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
			for (IConfigurationElement action : contribution.getChildren("action")) {
				if (id.equals(action.getAttribute("id"))) {
					return action.createExecutableExtension("class");
				}
			}
		}
		throw new AssertionError("no action " + id);
	}

	/**
	 * When a wizard dialog opens, fills it and presses its Finish button, which must be enabled.
	 */
	static void finishWizardWhenOpen(final Filler filler) {
		final Display display = Display.getCurrent();
		display.timerExec(300, new Runnable() {
			public void run() {
				Shell shell = display.getActiveShell();
				if (shell == null || !(shell.getData() instanceof WizardDialog)
						|| ((WizardDialog) shell.getData()).getCurrentPage() == null) {
					display.timerExec(300, this);
					return;
				}
				try {
					filler.fill(shell);
					((WizardDialog) shell.getData()).updateButtons();
					for (Button button : controls(shell, Button.class)) {
						if (button.getText().replace("&", "").equals("Finish")) {
							if (!button.isEnabled()) {
								messages.add("Finish disabled");
								shell.close();
							} else {
								button.notifyListeners(SWT.Selection, null);
								// the window manager gives the focus back to the IDE window
								activateWorkbenchWindow();
							}
						}
					}
				} catch (Exception e) {
					messages.add(e + " in " + ((WizardDialog) shell.getData()).getCurrentPage().getTitle());
					shell.close();
				}
			}
		});
	}

	/** Closes each message box that opens, keeping its text in {@link #messages}. */
	static void watchMessageBoxes() {
		messages.clear();
		if (watching) {
			return;
		}
		watching = true;
		final Display display = Display.getCurrent();
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					closeMessageBoxes(shell);
				}
				display.timerExec(500, this);
			}
		});
	}

	private static void closeMessageBoxes(Shell shell) {
		if (shell.isDisposed()) { // closed by another watcher meanwhile
			return;
		}
		for (Shell child : shell.getShells()) {
			closeMessageBoxes(child);
		}
		if (!shell.isDisposed() && shell.getData() instanceof MessageDialog) {
			StringBuilder text = new StringBuilder();
			for (Label label : controls(shell, Label.class)) {
				text.append(label.getText()).append(' ');
				// the class-project tests' watcher would have noted it
				ClassProjectTest.CLOSED.add(label.getText());
			}
			messages.add(text.toString().trim());
			shell.close();
		}
	}

	/** Runs the display loop while a job whose name starts with the prefix is there. */
	static void waitForJobs(String prefix) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 180000;
		while (System.currentTimeMillis() < end) {
			boolean running = false;
			for (Job job : Job.getJobManager().find(null)) {
				running |= job.getName().startsWith(prefix);
			}
			if (!running) {
				break;
			}
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		flush();
	}

	/** Runs the display loop a little, so queued UI work is done. */
	static void flush() {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(100, new Runnable() {
					public void run() {
					}
				});
				display.sleep();
			}
		}
	}

	static void assertNoMessage() {
		if (!messages.isEmpty()) {
			fail("message boxes: " + messages);
		}
	}

	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(controls((Composite) child, type));
			}
		}
		return result;
	}

	private ClassJobs() {
	}
}
