/*
 * Exercises FesaClassEditor on designs made through the new-class wizard: live checking,
 * documentation in the browser view, content assist, the inherited view, validation from the
 * toolbar and the project menu, and autosave with restore. design() makes a project once per name,
 * so workspace projects outlast each test, and each test uses its own names. Edits go through
 * document(), the text file buffer the open editor has connected, so they appear in the editor at
 * once. After each step, pump() from ClassProjectTest runs the event loop and waits for jobs
 * before the test checks markers, status line labels or the console. Private editor and view state
 * is read by reflection through field().
 */
package cern.fesa.plugin.tests;

import static cern.fesa.plugin.tests.ClassProjectTest.activateWorkbench;
import static cern.fesa.plugin.tests.ClassProjectTest.closeMessageBoxes;
import static cern.fesa.plugin.tests.ClassProjectTest.controls;
import static cern.fesa.plugin.tests.ClassProjectTest.press;
import static cern.fesa.plugin.tests.ClassProjectTest.pump;
import static cern.fesa.plugin.tests.ClassProjectTest.runPopupAction;
import static cern.fesa.plugin.tests.ClassProjectTest.shell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.Test;
import org.w3c.dom.Element;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.editor.FesaClassEditor;
import cern.fesa.plugin.view.FesaBrowserView;
import cern.fesa.plugin.view.FesaInheritedView;
import cern.fesa.plugin.view.FesaProblemsView;

/**
 * The class editor on designs made by the new-class wizard: checking while typing, outline,
 * documentation, content assist, inherited view, validation, autosave and restore.
 */
public class ClassEditorTest {

	/**
	 * Swapping "development" for this value makes the design invalid, and swapping it back makes
	 * the design valid again.
	 */
	private static final String BAD_STATE = "<state>nonsense</state>";

	@Test
	public void editorChecksDesignWhileTyping() throws Exception {
		FesaClassEditor editor = open(design("EdTyping"));
		assertNotNull(editor.getDesignEditor().getTree());
		assertNotNull(editor.getAdapter(ITextOperationTarget.class));
		assertNotNull(editor.getAdapter(IContentOutlinePage.class));
		// The buffer exists only while an editor has it connected, so document() must come after
		// open().
		IDocument document = document(design("EdTyping"));
		replace(document, "<state>development</state>", BAD_STATE);
		// This leaves 3.5 s for the editor's typing check to run, then waits for jobs, before the
		// markers are counted.
		pump(3500);
		assertTrue(problems(design("EdTyping")).length > 0);
		assertTrue(statusLine(FesaPluginConstants.DOCUMENT_INVALID));
		replace(document, BAD_STATE, "<state>development</state>");
		pump(3500);
		assertEquals(0, problems(design("EdTyping")).length);
		assertTrue(statusLine(FesaPluginConstants.DOCUMENT_VALID));
		editor.doSave(null);
	}

	@Test
	public void selectingAnElementShowsItsDocumentation() throws Exception {
		FesaClassEditor editor = open(design("EdDoc"));
		FesaBrowserView view = (FesaBrowserView) page().showView(FesaBrowserView.ID);
		// Showing the view activates it, so the editor is activated again for the tree selection
		// to come from it.
		page().activate(editor);
		Tree tree = editor.getDesignEditor().getTree();
		TreeItem item = tree.getItem(1);
		tree.setSelection(item);
		// setSelection sends no event, so a Selection event carrying the item is sent for the
		// editor's listeners.
		tree.notifyListeners(org.eclipse.swt.SWT.Selection, event(item));
		pump(500);
		Object viewer = field(view, "viewer");
		assertNotNull("no embedded browser", viewer.getClass().getMethod("getBrowser").invoke(viewer));
		String url = (String) viewer.getClass().getMethod("getURL").invoke(viewer);
		// The URL must point into class-design.html at an anchor that ends with the selected
		// element's node name.
		assertTrue(url, url.contains("class-design.html#") && url.endsWith(((Element) item.getData()).getNodeName()));
	}

	@Test
	public void contentAssistOffersClassesForTheParentClass() throws Exception {
		// This creates the EdParentA class project, so it exists as a candidate parent class.
		design("EdParentA");
		FesaClassEditor editor = open(design("EdAssist"));
		IDocument document = document(design("EdAssist"));
		replace(document, "</information>", "</information>\n\t<inheritance class-name=\"\" class-version=\"\"/>");
		pump(3500);
		ISourceViewer viewer = (ISourceViewer) editor.getAdapter(ITextOperationTarget.class);
		activePage(editor, 1);
		// The offset 12 is the length of `class-name="`, so the caret sits between the empty
		// quotes of the attribute value.
		viewer.setSelectedRange(document.get().indexOf("class-name=\"\"") + 12, 0);
		viewer.getTextOperationTarget().doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
		pump(1000);
		// The proposals are the table rows of any visible shell other than the workbench window.
		assertTrue(proposals().toString(), proposals().contains("EdParentA"));
		activePage(editor, 0);
		pump(300);
		// the design page's cell editor offers the same values
		Element inheritance = (Element) ((org.w3c.dom.Document) editor.getDesignEditor().getInput())
				.getElementsByTagName("inheritance").item(0);
		Object factory = field(editor.getDesignEditor(), "propertyDescriptorFactory");
		Object descriptor = factory.getClass().getMethod("createAttributePropertyDescriptor", org.w3c.dom.Attr.class)
				.invoke(factory, inheritance.getAttributeNode("class-name"));
		// fValues is read by reflection from the descriptor built for the class-name attribute; it
		// must list the same class as the text assist.
		assertTrue(java.util.Arrays.asList((String[]) field(descriptor, "fValues")).contains("EdParentA"));
	}

	@Test
	public void inheritedViewShowsTheParentClass() throws Exception {
		FesaClassEditor parent = open(design("EdParentB"));
		// The parent is saved before the child names it as its parent.
		parent.doSave(null);
		FesaClassEditor child = open(design("EdChild"));
		replace(document(design("EdChild")), "</information>",
				"</information>\n\t<inheritance class-name=\"EdParentB\" class-version=\"0.1.0\"/>");
		child.doSave(null);
		page().closeEditor(child, false);
		FesaInheritedView view = (FesaInheritedView) page().showView(FesaInheritedView.ID);
		child = open(design("EdChild"));
		child.setFocus();
		pump(500);
		// The inherited file name is built from the parent's class name and version, e.g.
		// EdParentB and 0.1.0 give EdParentB_0.1.0_inherited.xml.
		assertTrue(document(design("EdChild")).get().contains("EdParentB_0.1.0_inherited.xml"));
		assertTrue(((org.eclipse.jface.viewers.TreeViewer) field(view, "viewer")).getTree().getItem(0).getText()
				.startsWith("inherited-view"));
		// an include holding one reference only, to the parent's inherited view: it is kept on save
		IDocument document = document(design("EdChild"));
		String text = document.get();
		int from = text.indexOf("<include>");
		// This takes from the first href= after <include> up to the closing quote: the +6 skips
		// `href="` so the next quote found closes the value, and the +1 keeps that quote.
		String href = text.substring(text.indexOf("href=", from), text.indexOf("\"", text.indexOf("href=", from) + 6) + 1);
		// The replacement stops before </include>, so the include element stays closed.
		document.replace(from, text.indexOf("</include>") - from, "<include><xi:include "
				+ "xmlns:xi=\"http://www.w3.org/2001/XInclude\" " + href + "/>");
		closeMessageBoxes(shell());
		child.doSave(null);
		assertTrue(!child.isDirty() && read(design("EdChild")).contains(href));
	}

	@Test
	public void validateFromToolbarAndFromProjectExplorer() throws Exception {
		IFile design = design("EdValidate");
		FesaClassEditor editor = open(design);
		replace(document(design), "<state>development</state>", BAD_STATE);
		editorAction("cern.fesa.plugin.class.validate", editor);
		assertTrue(problems(design).length > 0);
		FesaProblemsView problemsView = (FesaProblemsView) page().findView(FesaProblemsView.ID);
		assertNotNull(problemsView);
		// the markers the view lists (its tree is virtual and fills only when painted)
		java.lang.reflect.Method all = org.eclipse.ui.internal.views.markers.ExtendedMarkersView.class.getDeclaredMethod("getAllMarkers");
		all.setAccessible(true);
		int listed = 0;
		for (int i = 0; i < 40 && listed == 0; i++) {
			pump(200);
			listed = ((IMarker[]) all.invoke(problemsView)).length;
		}
		assertEquals(problems(design).length, listed);
		replace(document(design), BAD_STATE, "<state>development</state>");
		editor.doSave(null);
		editorAction("cern.fesa.plugin.class.validate", editor);
		assertEquals(0, problems(design).length);
		// The editor is made active, since the status line label is looked up in the workbench
		// window.
		page().activate(editor);
		assertTrue(statusLine(FesaPluginConstants.DOCUMENT_VALID));

		replace(document(design), "<state>development</state>", BAD_STATE);
		editor.doSave(null);
		// Editors are closed without saving, so the popup action validates the invalid file on
		// disk.
		page().closeAllEditors(false);
		// Old markers and console text are removed, so the checks below see only the popup
		// action's results.
		design.deleteMarkers("cern.fesa.problemmarker", true, IResource.DEPTH_ZERO);
		cern.fesa.plugin.view.FesaConsoleView.getDefault().clear();
		pump(500);
		ClassProjectTest.CLOSED.clear();
		runPopupAction("cern.fesa.plugin.design.validate", design);
		pump(1500);
		assertTrue(ClassProjectTest.CLOSED.toString(), ClassProjectTest.CLOSED.contains(
				FesaPluginConfigurator.getMessage(FesaPluginConstants.FESA_DOCUMENT_CONTAINS_ERRORS)));
		// as the editor's Validate: the errors are problem markers, the result is in the console
		assertTrue(problems(design).length > 0);
		assertTrue(console(), console().contains(FesaPluginConfigurator.getMessage(FesaPluginConstants.DOCUMENT_INVALID)));
		// The valid state is written back to disk with force and no local history.
		design.setContents(new java.io.ByteArrayInputStream(read(design).replace(BAD_STATE, "<state>development</state>")
				.getBytes("UTF-8")), true, false, null);
		runPopupAction("cern.fesa.plugin.design.validate", design);
		pump(1500);
		assertEquals(0, problems(design).length);
		assertTrue(console(), console().contains(FesaPluginConfigurator.getMessage(FesaPluginConstants.DOCUMENT_VALID)));
	}

	@Test
	public void autosaveWritesSnapshotsThatRestoreTheDesign() throws Exception {
		IFile design = design("EdAutosave");
		FesaClassEditor editor = open(design);
		String saved = document(design).get();
		// The non-ASCII characters in the added comment check that the snapshot and the restore
		// keep the file's encoding.
		replace(document(design), "<state>development</state>", "<state>operational</state><!-- \u00e9t\u00e9 -->");
		String edited = document(design).get();
		// Index 1 is chosen, so the save job's delay must equal SAVE_DELAYS_MS[1].
		setAutosave(1);
		try {
			pump(2000);
			assertEquals(FesaPluginConstants.SAVE_DELAYS_MS[1], FesaPluginConfigurator.savejob.getScheduleDelay());
			// The snapshot is written beside the design, named <name>.design.bckup.
			IFile snapshot = design.getParent().getFile(new org.eclipse.core.runtime.Path("EdAutosave.design.bckup"));
			assertTrue(snapshot.exists());
			page().closeEditor(editor, false);
			// the next autosave (woken now rather than in 15 s) has no editor left to save: no error
			ClassJobs.watchMessageBoxes();
			FesaPluginConfigurator.savejob.wakeUp();
			pump(2000);
			ClassJobs.assertNoMessage();
			// The design on disk is still the saved text, because the editor was closed without
			// saving and autosave wrote only the snapshot.
			assertEquals(saved, read(design));
			runPopupAction("cern.fesa.plugin.backupFile.restore", snapshot);
			// The restore copies the snapshot, which holds the edited text, over the design.
			assertEquals(edited, read(design));
		} finally {
			// Index 0 is set back even if an assertion failed, so the autosave choice does not
			// carry into other tests.
			setAutosave(0);
		}
	}

	/** Chooses the autosave delay on the Framework preference page. */
	private static void setAutosave(int index) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(), "cern.fesa.plugin.preferences.fwk",
				null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		for (org.eclipse.swt.widgets.Combo combo : controls(dialog.getShell(), org.eclipse.swt.widgets.Combo.class)) {
			// The autosave combo is the one offering SAVE_DELAYS[1]; any other combo on the page
			// is left alone.
			if (combo.indexOf(FesaPluginConstants.SAVE_DELAYS[1]) >= 0) {
				combo.select(index);
			}
		}
		closeMessageBoxes(dialog.getShell());
		for (org.eclipse.swt.widgets.Button button : controls(dialog.getShell(), org.eclipse.swt.widgets.Button.class)) {
			// Apply and Close stores the choice; if no button has that label, nothing is applied.
			if (button.getText().contains("Apply and Close")) {
				button.notifyListeners(org.eclipse.swt.SWT.Selection, null);
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The design of a class project made by the new-class wizard (made once per name). */
	private static IFile design(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			// Finishing the wizard opens the design in an editor, so all editors are closed for
			// each test to open its own.
			press(ClassProjectTest.templatePage(name), "Finish");
			page().closeAllEditors(false);
		}
		return project.getFile("src/" + name + ".design");
	}

	private static FesaClassEditor open(IFile file) throws Exception {
		FesaClassEditor editor = (FesaClassEditor) IDE.openEditor(page(), file);
		pump(300);
		return editor;
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IDocument document(IFile file) {
		// This is null unless an editor has the file's buffer connected, in which case the call
		// fails.
		return FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE)
				.getDocument();
	}

	private static void replace(IDocument document, String from, String to) throws Exception {
		int at = document.get().indexOf(from);
		// Only the first occurrence is replaced, and a missing text fails with that text as the
		// message.
		assertTrue(from, at >= 0);
		document.replace(at, from.length(), to);
	}

	private static String console() {
		for (org.eclipse.ui.console.IConsole console : org.eclipse.ui.console.ConsolePlugin.getDefault()
				.getConsoleManager().getConsoles()) {
			if (console.getName().equals("FESA Console")) {
				return ((org.eclipse.ui.console.MessageConsole) console).getDocument().get();
			}
		}
		throw new AssertionError("no FESA console");
	}

	private static String read(IFile file) throws Exception {
		// The file is refreshed first, so changes written outside the workspace API are seen; the
		// bytes are decoded with the file's charset.
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		java.io.InputStream in = file.getContents();
		try {
			return new String(in.readAllBytes(), file.getCharset());
		} finally {
			in.close();
		}
	}

	private static IMarker[] problems(IFile file) throws Exception {
		return file.findMarkers(FesaPluginConstants.FESA_PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
	}

	private static boolean statusLine(String key) {
		for (CLabel label : controls(shell(), CLabel.class)) {
			// The message text for the key must match a CLabel in the workbench window's status
			// line exactly.
			if (FesaPluginConfigurator.getMessage(key).equals(label.getText())) {
				return true;
			}
		}
		return false;
	}

	/** The labels of the proposals in the open content-assist popup. */
	private static List<String> proposals() {
		List<String> labels = new ArrayList<String>();
		for (Shell popup : shell().getDisplay().getShells()) {
			// The workbench window itself is skipped, so only popups such as content assist are
			// read.
			if (popup.isVisible() && popup != shell()) {
				for (Table table : controls(popup, Table.class)) {
					for (TableItem item : table.getItems()) {
						labels.add(item.getText());
					}
				}
			}
		}
		return labels;
	}

	/** Runs the action of the class editor's toolbar contribution with the given id. */
	private static void editorAction(String actionId, FesaClassEditor editor) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"org.eclipse.ui.editorActions")) {
			for (IConfigurationElement action : contribution.getChildren("action")) {
				if (actionId.equals(action.getAttribute("id"))) {
					IEditorActionDelegate delegate = (IEditorActionDelegate) action.createExecutableExtension("class");
					// The empty Action only stands as the IAction the delegate is handed.
					Action proxy = new Action() {
					};
					delegate.setActiveEditor(proxy, editor);
					// The closer is scheduled before the run, because the action may open a modal
					// message box.
					closeMessageBoxes(shell());
					activateWorkbench();
					delegate.run(proxy);
					pump(300);
					return;
				}
			}
		}
		throw new AssertionError("no action " + actionId);
	}

	static org.eclipse.swt.widgets.Event event(TreeItem item) {
		org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		// Tree selection listeners read the selected item from event.item.
		event.item = item;
		return event;
	}

	static void activePage(org.eclipse.ui.part.MultiPageEditorPart editor, int page) throws Exception {
		// setActivePage is not public in MultiPageEditorPart, hence the reflection.
		java.lang.reflect.Method m = org.eclipse.ui.part.MultiPageEditorPart.class.getDeclaredMethod("setActivePage", int.class);
		m.setAccessible(true);
		m.invoke(editor, page);
	}

	static Object field(Object o, String name) throws Exception {
		// This walks up from the runtime class, so a field declared in a subclass is found before
		// one of the same name in a superclass.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new AssertionError("no field " + name);
	}
}
