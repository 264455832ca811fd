/*
 * Checks, in one test, that creating a class project writes a creation message to the plug-in's
 * message console, and that a design made invalid on disk and then opened in its editor gets
 * problem markers, an invalid-document console message and an entry in the FESA Problems view. The
 * steps run in a fixed order: start the workbench, make the project, check the console, corrupt
 * the design file, open the editor, then poll the problems tree until the first marker's message
 * shows up.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

import cern.fesa.plugin.view.FesaConsoleView;
import cern.fesa.plugin.view.FesaProblemsView;

/**
 * The FESA console shows the plug-in's messages in the Console view, and the FESA Problems view
 * lists the problems found in a design opened in its editor.
 */
public class ConsoleAndProblemsTest {

	@Test
	public void consoleAndProblemsViewShowMessagesAndProblems() throws Exception {
		WorkbenchSupport.start();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		String name = WorkbenchSupport.uniqueName("Console");
		IProject project = WorkbenchSupport.classProject(name, "1.0.0");
		FesaConsoleView.focusConsoleView();
		WorkbenchSupport.waitForJobs();
		IConsoleView consoleView = (IConsoleView) page.findView(IConsoleConstants.ID_CONSOLE_VIEW);
		// The casts rely on the Console view showing the plug-in's message console once the
		// console view has been focused and the jobs have finished.
		MessageConsole console = (MessageConsole) consoleView.getConsole();
		assertEquals("FESA Console", console.getName());
		// The whole console text is the failure message, so a failing run shows what was actually
		// printed.
		assertTrue(console.getDocument().get(), console.getDocument().get().contains("FESA class created"));

		// an invalid design opened in its editor: its problems are in the FESA Problems view
		IFile design = project.getFile("src/" + name + ".design");
		File file = design.getLocation().toFile();
		// An element that is not in the schema is inserted straight after the information element,
		// which is what makes the design invalid.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("</information>",
				"</information><unknown-element/>").getBytes("UTF-8"));
		// The file was written through java.nio, outside the workspace, so the resource is
		// refreshed before the editor opens it.
		design.refreshLocal(IResource.DEPTH_ZERO, null);
		IDE.openEditor(page, design);
		WorkbenchSupport.waitForJobs();
		// Problem markers of this type and its subtypes, on the design file only.
		IMarker[] markers = design.findMarkers("cern.fesa.problemmarker", true, IResource.DEPTH_ZERO);
		assertTrue(markers.length > 0);
		assertTrue(console.getDocument().get().contains("The document is not valid"));

		IViewPart problems = page.showView(FesaProblemsView.ID);
		WorkbenchSupport.waitForJobs();
		TreeViewer viewer = (TreeViewer) problems.getSite().getSelectionProvider();
		List<String> texts = new ArrayList<String>();
		// the view refreshes its content on its own schedule after the markers change
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
				&& !texts.contains(markers[0].getAttribute(IMarker.MESSAGE, ""));) {
			// Each pass waits half a second, expands the tree so that all items exist, and
			// rebuilds the list from scratch. The loop ends when the first marker's message is
			// found or after 15 seconds.
			WorkbenchSupport.spin(500);
			viewer.expandAll();
			texts.clear();
			collect(viewer.getTree().getItems(), texts);
		}
		assertTrue(texts.toString(), texts.contains(markers[0].getAttribute(IMarker.MESSAGE, "")));
		// Closes the editors without saving the invalid design.
		page.closeAllEditors(false);
	}

	/**
	 * Depth-first walk that adds each item's text before the texts of its children.
	 */
	private static void collect(TreeItem[] items, List<String> texts) {
		for (TreeItem item : items) {
			texts.add(item.getText());
			collect(item.getItems(), texts);
		}
	}
}
