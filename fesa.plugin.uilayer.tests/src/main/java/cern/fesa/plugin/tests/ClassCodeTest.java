/*
 * Runs the class editor's toolbar actions on new class projects and checks the files and settings
 * they leave in the workspace. Each test creates a project with ClassJobs, opens its design, calls
 * watchMessageBoxes before running an action, then waits for jobs or flushes before checking
 * results. Each test ends its action checks with assertNoMessage, so a message box raised during
 * the action fails it.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IPDOMManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Test;

import cern.fesa.plugin.editor.FesaClassDocEditor;

/**
 * Source code and documentation of a class, from the class editor's toolbar.
 */
public class ClassCodeTest {

	@Test
	public void synchronizeSourceCodeWritesCodeSkeletonAndMakeTargets() throws Exception {
		IProject project = ClassJobs.createClassProject("Synchronized", "2.0.0");
		IEditorPart editor = ClassJobs.open(ClassJobs.design(project));
		ClassJobs.watchMessageBoxes();
		ClassJobs.runEditorAction("cern.fesa.plugin.class.synchronize", editor);
		// The generated files are checked only after the jobs named "Source code" have been waited
		// for.
		ClassJobs.waitForJobs("Source code");
		ClassJobs.assertNoMessage();
		assertTrue(project.getFile("generated/cpp/SynchronizedGenerated.h").exists());
		assertTrue(project.getFile("Makefile").exists());
		assertTrue(project.getFile("src/Synchronized/Synchronized.cpp").exists());
		List<String> targets = new ArrayList<String>();
		for (IMakeTarget target : MakeCorePlugin.getDefault().getTargetManager().getTargets(project)) {
			targets.add(target.getName());
		}
		// The found target names are the failure message, so a failure shows which targets exist.
		assertTrue(targets.toString(), targets.contains("all") && targets.contains("clean"));
		// The CDT index manager is asked for the indexer of the project's C model, which must be
		// the fast indexer.
		assertEquals(IPDOMManager.ID_FAST_INDEXER, CCorePlugin.getIndexManager().getIndexerId(
				CoreModel.getDefault().create(project)));
	}

	@Test
	public void generateDocumentationOpensClassDocEditorWhichWritesHtml() throws Exception {
		IProject project = ClassJobs.createClassProject("Documented", "2.0.0");
		IEditorPart editor = ClassJobs.open(ClassJobs.design(project));
		ClassJobs.watchMessageBoxes();
		ClassJobs.runEditorAction("cern.fesa.plugin.class.generateDoc", editor);
		IFile doc = project.getFile("doc/Documented.docs");
		assertTrue(doc.exists());
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Right after the action, before any editor is closed, the docs file must already be open
		// in the class doc editor.
		assertTrue(page.findEditor(new FileEditorInput(doc)) instanceof FesaClassDocEditor);
		// opened again as a view opens any file, with the editor bound to it
		page.closeAllEditors(false);
		// All editors were closed without saving, so this is a fresh open and the workbench picks
		// the editor bound to the .docs file.
		IEditorPart docEditor = IDE.openEditor(page, doc);
		assertTrue(String.valueOf(docEditor), docEditor instanceof FesaClassDocEditor);
		ClassJobs.runEditorAction("cern.fesa.plugin.classDoc.generateHtml", docEditor);
		// The flush comes before the message check and the search for the HTML file.
		ClassJobs.flush();
		ClassJobs.assertNoMessage();
		assertTrue(project.getFile("doc/Documented.html").exists());
	}
}
