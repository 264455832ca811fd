package cern.fesa.plugin.view.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IPDOMManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import cern.fesa.plugin.tests.WorkbenchSupport;
import cern.fesa.plugin.utils.ExternalProjectSettings;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaProblemsView;
import cern.fesa.plugin.view.workspace.model.FesaFile;
import cern.fesa.plugin.view.workspace.model.FesaProject;

/**
 * The FESA Explorer (Window > Show View > FESA) lists a class project created while it is open,
 * with its design, and its context menu validates the design, synchronizes the class code and fixes
 * the C++ settings of the project.
 */
public class ExplorerTest {

	private static final String PROVIDER = ExternalProjectSettings.ID;

	@Test
	public void explorerListsProjectsAndRunsItsMenu() throws Exception {
		WorkbenchSupport.start();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		FesaWorkspace view = (FesaWorkspace) page.showView("cern.fesa.plugin.views.workspace.workspaceView");
		String name = WorkbenchSupport.uniqueName("Explorer");
		// a closed project, listed before the class project, is passed over
		IProject closed = ResourcesPlugin.getWorkspace().getRoot().getProject("AClosed" + name);
		closed.create(null);
		IProject project = WorkbenchSupport.classProject(name, "1.0.0");
		WorkbenchSupport.waitForJobs();

		// the project appears with its icon, its src folder and its design
		view.treeViewer.expandAll();
		TreeItem projectItem = item(view.treeViewer.getTree().getItems(), name);
		assertNotNull(projectItem.getImage());
		assertEquals(project.getName(), ((FesaProject) projectItem.getData()).projectName());
		TreeItem designItem = item(item(projectItem.getItems(), "src").getItems(), name + ".design");
		assertNotNull(designItem.getImage());
		FesaFile design = (FesaFile) designItem.getData();
		assertEquals("1.0.0", ((FesaProject) projectItem.getData()).getFesaVersion());

		// Validate: a valid design shows no message; an invalid one is reported
		run("cern.fesa.plugin.workspace.validate", view, design);
		assertTrue(WorkbenchSupport.MESSAGES.toString(), WorkbenchSupport.MESSAGES.isEmpty());
		IFile designFile = project.getFile("src/" + name + ".design");
		String text = new String(java.nio.file.Files.readAllBytes(designFile.getLocation().toFile().toPath()), "UTF-8");
		java.nio.file.Files.write(designFile.getLocation().toFile().toPath(), text.replace("</information>",
				"</information><unknown-element/>").getBytes("UTF-8"));
		run("cern.fesa.plugin.workspace.validate", view, design);
		assertEquals(1, WorkbenchSupport.MESSAGES.size());
		assertNotNull(page.findView(FesaProblemsView.ID));
		java.nio.file.Files.write(designFile.getLocation().toFile().toPath(), text.getBytes("UTF-8"));
		WorkbenchSupport.MESSAGES.clear();

		// Synchronize code: the class code is generated and shown in the explorer
		run("cern.fesa.plugin.workspace.synchronize", view, design);
		WorkbenchSupport.waitForJobs();
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		WorkbenchSupport.waitForJobs();
		assertTrue(WorkbenchSupport.MESSAGES.toString(), WorkbenchSupport.MESSAGES.isEmpty());
		view.treeViewer.expandAll();
		projectItem = item(view.treeViewer.getTree().getItems(), name);
		assertTrue(Arrays.toString(projectItem.getItems()), projectItem.getItemCount() > 1);

		// a project node or a file other than a design or deploy unit selected: the file actions have
		// nothing to run on
		run("cern.fesa.plugin.workspace.validate", view, projectItem.getData());
		run("cern.fesa.plugin.workspace.synchronize", view, projectItem.getData());
		run("cern.fesa.plugin.workspace.synchronize", view, xmlFile(projectItem).getData());
		assertTrue(WorkbenchSupport.MESSAGES.toString(), WorkbenchSupport.MESSAGES.isEmpty());

		// Fix CPP Project Settings: include paths of another version are set back to the project's,
		// and the indexer is the fast one
		FesaPluginUtils.updateExternalSettings(project, "2.0.0");
		assertTrue(cproject(project).contains("/framework/2.0.0/"));
		view.treeViewer.setSelection(new StructuredSelection(projectItem.getData()));
		Menu menu = view.treeViewer.getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem fix = null;
		for (MenuItem menuItem : menu.getItems()) {
			if (menuItem.getText().equals("Fix CPP Project Settings")) {
				fix = menuItem;
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		fix.notifyListeners(SWT.Selection, new Event());
		WorkbenchSupport.waitForJobs();
		ICConfigurationDescription[] configurations = CoreModel.getDefault().getProjectDescription(project)
				.getConfigurations();
		assertTrue(configurations.length > 0);
		for (ICConfigurationDescription configuration : configurations) {
			assertTrue(Arrays.asList(configuration.getExternalSettingsProviderIds()).contains(PROVIDER));
		}
		String settings = cproject(project);
		assertTrue(settings, settings.contains("/framework/1.0.0/") && !settings.contains("/framework/2.0.0/"));
		assertEquals(IPDOMManager.ID_FAST_INDEXER, CCorePlugin.getIndexManager().getIndexerId(
				CoreModel.getDefault().getCModel().getCProject(name)));

		// a deleted project leaves the explorer
		IProject other = WorkbenchSupport.classProject(name + "B", "1.0.0");
		WorkbenchSupport.waitForJobs();
		assertNotNull(item(view.treeViewer.getTree().getItems(), name + "B"));
		other.delete(true, null);
		WorkbenchSupport.waitForJobs();
		assertFalse(texts(view.treeViewer.getTree().getItems()).contains(name + "B"));

		// once the view is closed, workspace changes no longer reach it
		List<String> errors = new java.util.ArrayList<String>();
		page.hideView(view);
		ILogListener log = WorkbenchSupport.logErrors(errors);
		try {
			closed.delete(true, null);
			WorkbenchSupport.spin(1000);
		} finally {
			Platform.removeLogListener(log);
		}
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/** An XML file under the project item, such as a generated view. */
	private static TreeItem xmlFile(TreeItem parent) {
		for (TreeItem child : parent.getItems()) {
			TreeItem found = child.getData() instanceof FesaFile && child.getText().endsWith(".xml") ? child : xmlFile(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The project's CDT settings file, which holds the include paths of its configurations. */
	public static String cproject(IProject project) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(project.getFile(".cproject").getLocation().toFile().toPath()),
				"UTF-8");
	}

	private static void run(String actionId, FesaWorkspace view, Object file) throws Exception {
		IViewActionDelegate delegate = (IViewActionDelegate) WorkbenchSupport.popupAction(actionId);
		delegate.init(view);
		Action action = new Action() {
		};
		view.treeViewer.setSelection(new StructuredSelection(file));
		delegate.selectionChanged(action, view.treeViewer.getSelection());
		delegate.run(action);
		WorkbenchSupport.spin(1000);
	}

	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (item.getText().equals(text)) {
				return item;
			}
		}
		throw new AssertionError(text + " not in " + texts(items));
	}

	private static List<String> texts(TreeItem[] items) {
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = items[i].getText();
		}
		return Arrays.asList(texts);
	}
}
