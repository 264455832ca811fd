/*
 * Exercises the plug-in's deploy-unit features by driving its real wizards, popup actions and
 * editor actions through DeployUnitSupport, then checking the projects, files, natures, markers
 * and make targets they leave behind. Most tests build their own deploy-unit project against the
 * shared DuClass class project, which DeployUnitSupport creates once and reuses. Before each test,
 * the message-box texts collected in DeployUnitSupport.MESSAGES are cleared and editors and
 * leftover wizards are closed. After the class, every project whose name starts with "Du" is
 * deleted. The collected texts serve as assertion messages, so a failed wizard run reports what
 * its dialogs said.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.editor.FesaDeployUnitEditor;
import cern.fesa.plugin.view.FesaBrowserView;
import gsi.fesa.labcontrollayer.FesaLabConstants;

/**
 * Deploy units in the IDE: the new wizards, the deploy-unit editor and its toolbar, the FEC, promotion,
 * copy, version update and delivery.
 */
public class DeployUnitTest {

	@Before
	public void setUp() {
		// MESSAGES is a static list shared by all tests, so it is cleared to keep failure messages
		// limited to this test's dialogs.
		DeployUnitSupport.MESSAGES.clear();
		// Also closes a wizard left open by an earlier failed test, and closes every editor
		// without saving.
		DeployUnitSupport.closeEditors();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Removes every "Du" project and forgets the cached class project, so a later run builds a
		// new one.
		DeployUnitSupport.deleteProjects();
	}

	/** The design's "New deploy unit" menu runs the wizard, which makes the project and opens the editor. */
	@Test
	public void newDeployUnitFromDesignMenu() throws Exception {
		// A null FEC means the "New FEC" action is not run.
		IFile deploy = DeployUnitSupport.deployUnit("DuNew", null);
		IProject project = deploy.getProject();
		assertTrue(project.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID));
		assertTrue(DeployUnitSupport.read(deploy).contains("<deploy-unit-name>DuNew</deploy-unit-name>"));
		assertTrue(project.getFolder("src/DuNew").exists());
	}

	/** File > New > Empty FESA deploy-unit project. */
	@Test
	public void newEmptyDeployUnitProject() throws Exception {
		// The wizard is looked up in the new-wizard registry, then in the export one, and its
		// dialog does not block, so the test can fill it.
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.newDeployUnitProject", null);
		DeployUnitSupport.controls(dialog.getShell(), Text.class).get(0).setText("DuEmpty");
		// Started before Finish so that message boxes raised while finishing are closed and
		// recorded for the next 20 seconds.
		DeployUnitSupport.closeMessagesLater();
		DeployUnitSupport.press(dialog.getShell(), "Finish");
		// Runs the event loop for at least half a second and until the job manager is idle, for at
		// most two minutes.
		DeployUnitSupport.waitJobs();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("DuEmpty");
		assertTrue(DeployUnitSupport.MESSAGES.toString(), project.exists());
		assertTrue(project.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID));
	}

	/** An invalid value typed in the deploy-unit editor is marked after the pause. */
	@Test
	public void deployEditorChecksWhileTyping() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuTyped", null);
		IEditorPart editor = org.eclipse.ui.ide.IDE.openEditor(DeployUnitSupport.page(), deploy);
		assertTrue(editor instanceof FesaDeployUnitEditor);
		ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
		// The test edits the document of the file's buffer rather than the file on disk. Each
		// connect is paired with the disconnect at the end of the test.
		buffers.connect(deploy.getFullPath(), LocationKind.IFILE, null);
		IDocument document = buffers.getTextFileBuffer(deploy.getFullPath(), LocationKind.IFILE).getDocument();
		// Replacing the 5 characters "0.1.0" with "one" makes the version invalid. Later, the 3
		// characters of "one" at the same offset are put back as "0.1.0". For example, with the
		// match at 120, offsets 120 to 122 hold "one" in between.
		int at = document.get().indexOf("0.1.0</version>");
		document.replace(at, 5, "one");
		// The five-second pause lets the editor's delayed check run before the markers are read.
		DeployUnitSupport.spin(5000);
		IMarker[] markers = deploy.findMarkers("cern.fesa.problemmarker", true, IResource.DEPTH_ZERO);
		assertTrue("no problem marker", markers.length > 0);
		document.replace(at, 3, "0.1.0");
		DeployUnitSupport.spin(5000);
		// With the valid version back, no problem marker of this type may remain on the file.
		assertEquals(0, deploy.findMarkers("cern.fesa.problemmarker", true, IResource.DEPTH_ZERO).length);
		buffers.disconnect(deploy.getFullPath(), LocationKind.IFILE, null);
	}

	/** Content assist in the deploy-unit editor's source page offers the classes for a class name. */
	@Test
	public void deployEditorContentAssistOffersClasses() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuAssist", null);
		IEditorPart editor = org.eclipse.ui.ide.IDE.openEditor(DeployUnitSupport.page(), deploy);
		DeployUnitSupport.spin(3000);
		ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
		buffers.connect(deploy.getFullPath(), LocationKind.IFILE, null);
		IDocument document = buffers.getTextFileBuffer(deploy.getFullPath(), LocationKind.IFILE).getDocument();
		// The offset just after the class-name start tag. If the tag starts at 200, it is 200 + 12
		// = 212. Removing "DuClass" leaves an empty name there, so no typed prefix narrows the
		// proposals.
		int at = document.get().indexOf("<class-name>DuClass</class-name>") + "<class-name>".length();
		document.replace(at, "DuClass".length(), "");
		DeployUnitSupport.spin(3000);
		// the assistant the editor's viewer configuration gave its source viewer
		org.eclipse.jface.text.source.ISourceViewer viewer = (org.eclipse.jface.text.source.ISourceViewer) editor
				.getAdapter(org.eclipse.jface.text.ITextOperationTarget.class);
		// The private field fContentAssistant of SourceViewer is read by reflection, and the
		// editor's text operation target is cast to that viewer.
		java.lang.reflect.Field field = org.eclipse.jface.text.source.SourceViewer.class.getDeclaredField("fContentAssistant");
		field.setAccessible(true);
		org.eclipse.jface.text.contentassist.IContentAssistant assistant = (org.eclipse.jface.text.contentassist.IContentAssistant) field
				.get(viewer);
		// The processor is chosen by the content type of the partition at the offset, using the
		// structured text partitioning.
		String partition = org.eclipse.jface.text.TextUtilities.getContentType(document,
				"org.eclipse.wst.sse.core.default_structured_text_partitioning", at, false);
		List<String> proposals = new ArrayList<String>();
		// The proposals are computed directly at the offset, without opening the proposal popup.
		for (org.eclipse.jface.text.contentassist.ICompletionProposal proposal : assistant.getContentAssistProcessor(
				partition).computeCompletionProposals(viewer, at)) {
			proposals.add(proposal.getDisplayString());
		}
		assertTrue(proposals.toString(), proposals.contains("DuClass"));
		buffers.disconnect(deploy.getFullPath(), LocationKind.IFILE, null);
	}

	/**
	 * Saving checks the client-notification and concurrency-layer priorities against the class
	 * scheduling view; selecting an element shows its documentation.
	 */
	@Test
	public void deployEditorChecksPrioritiesAndShowsDocumentation() throws Exception {
		IFile design = DeployUnitSupport.designFile();
		String classDesign = DeployUnitSupport.read(design);
		// Two notifications and two scheduling units with priority orders 5 and 6, which the
		// deploy unit below refers to by name.
		String actions = "\t\t<notification name=\"DuFirst\" prio-order=\"5\"/>\n\t\t<notification name=\"DuSecond\" "
				+ "prio-order=\"6\"/>\n\t\t<scheduling-unit name=\"DuUnitA\" prio-order=\"5\"/>\n\t\t"
				+ "<scheduling-unit name=\"DuUnitB\" prio-order=\"6\"/>\n";
		// When the design already has a scheduling element, the entries go right after its
		// "<scheduling>" line, which must end in a newline. Otherwise a new scheduling element is
		// added before the closing class-design tag.
		DeployUnitSupport.write(design, classDesign.contains("<scheduling>") ? classDesign.replace("<scheduling>\n",
				"<scheduling>\n" + actions) : classDesign.replace("</class-design>", "\t<scheduling>\n" + actions
				+ "\t</scheduling>\n</class-design>"));
		try {
			DeployUnitSupport.runObjectAction("cern.fesa.plugin.design.synchronize", design, null);
		} finally {
			// The original design is restored even when the action fails, so the shared class
			// project stays as it was for later tests.
			DeployUnitSupport.write(design, classDesign);
		}
		IFile deploy = DeployUnitSupport.deployUnit("DuPrio", null);
		FesaDeployUnitEditor editor = (FesaDeployUnitEditor) org.eclipse.ui.ide.IDE.openEditor(DeployUnitSupport.page(), deploy);
		ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
		buffers.connect(deploy.getFullPath(), LocationKind.IFILE, null);
		IDocument document = buffers.getTextFileBuffer(deploy.getFullPath(), LocationKind.IFILE).getDocument();
		// (a) the second notification and unit get the higher real priority: both are flagged
		document.replace(document.get().indexOf("</deploy-unit>"), 0, "\t<scheduling>\n\t\t<client-notification "
				+ "name=\"DuFirst\" priority=\"10\"/>\n\t\t<client-notification name=\"DuSecond\" priority=\"20\"/>\n"
				+ "\t\t<concurrency-layer priority=\"10\"><scheduling-unit-ref unit=\"DuUnitA\"/></concurrency-layer>\n"
				+ "\t\t<concurrency-layer priority=\"20\"><scheduling-unit-ref unit=\"DuUnitB\"/></concurrency-layer>\n"
				+ "\t</scheduling>\n");
		// Order 5 has real priority 10 and order 6 has 20. The test expects only the order-6
		// notification and unit to be flagged, since the entry with the lower order should have
		// the higher real priority.
		String markers = saveAndCheck(editor, deploy);
		assertTrue(markers, markers.contains("The client notification thread 'DuSecond' has not a correct priority value"
				+ " due to its priority order is '6' and there is another client notification thread with major priority."));
		assertTrue(markers, markers.contains("The scheduling unit 'DuUnitB' is not located in the correct layer due to"
				+ " its priority order is '6' and there is another scheduling-unit with major priority."));
		assertTrue(markers, !markers.contains("DuFirst") && !markers.contains("DuUnitA"));
		// the first ones get the higher real priority: nothing is flagged
		String text = document.get();
		// Only the DuFirst notification and the DuUnitA layer move from 10 to 30, giving 30
		// against 20 for order 5 against order 6. The layer is matched together with its unit
		// reference so that the other priority-10 entry is left alone.
		document.set(text.replace("\"DuFirst\" priority=\"10\"", "\"DuFirst\" priority=\"30\"").replace(
				"priority=\"10\"><scheduling-unit-ref unit=\"DuUnitA\"", "priority=\"30\"><scheduling-unit-ref unit=\"DuUnitA\""));
		// An empty string means the save left no problem marker at all.
		assertEquals("", saveAndCheck(editor, deploy));

		// (b) documentation of the selected element
		FesaBrowserView view = (FesaBrowserView) DeployUnitSupport.page().showView(FesaBrowserView.ID);
		// The browser view is opened first, then the editor is made active again, so the tree
		// selection below belongs to the active editor.
		DeployUnitSupport.page().activate(editor);
		ClassEditorTest.activePage(editor, 0);
		Tree tree = editor.getDesignEditor().getTree();
		TreeItem item = tree.getItem(tree.getItemCount() - 1); // the root element, after the comment of the template
		tree.setSelection(item);
		tree.notifyListeners(org.eclipse.swt.SWT.Selection, ClassEditorTest.event(item));
		DeployUnitSupport.spin(500);
		Object viewer = ClassEditorTest.field(view, "viewer");
		String url = (String) viewer.getClass().getMethod("getURL").invoke(viewer);
		// The browser is expected to show the deploy-unit page, anchored at the node name of the
		// selected element.
		assertTrue(url, url.contains("deploy-unit.html#") && url.endsWith(((Element) item.getData()).getNodeName()));

		// Balances the connect made earlier in this test.
		buffers.disconnect(deploy.getFullPath(), LocationKind.IFILE, null);
	}

	/** Saves the editor and returns the messages of the problem markers that the save left. */
	private static String saveAndCheck(FesaDeployUnitEditor editor, IFile deploy) throws Exception {
		// Message boxes raised by the save are closed and recorded.
		DeployUnitSupport.closeMessagesLater();
		editor.doSave(null);
		StringBuilder messages = new StringBuilder();
		// The markers are read as soon as doSave returns, before any pause, so this relies on the
		// save leaving its markers before it returns.
		for (IMarker marker : deploy.findMarkers("cern.fesa.problemmarker", true, IResource.DEPTH_ZERO)) {
			messages.append(marker.getAttribute(IMarker.MESSAGE, "")).append('\n');
		}
		// Lets the events queued by the save run after the markers have been read.
		DeployUnitSupport.spin(1000);
		return messages.toString();
	}

	/** "Generate source code" in the deploy-unit editor writes the code and adds the make targets. */
	@Test
	public void generateDeployUnitCode() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuCode", null);
		// Opens the editor, activates the workbench shell, runs the toolbar action and waits for
		// its jobs. The action opens no wizard here.
		DeployUnitSupport.runEditorAction("cern.fesa.plugin.deploy.generate", deploy, null);
		IProject project = deploy.getProject();
		assertTrue(DeployUnitSupport.MESSAGES.toString(), project.getFile("Makefile").exists());
		assertTrue(project.getFolder("generated/cpp/DuCode").exists());
		// Either the main source file exists or the unit's source folder is not empty.
		assertTrue(project.getFile("src/DuCode/RealTime/main.cpp").exists()
				|| new File(project.getLocation().toFile(), "src/DuCode").list().length > 0);
		List<String> targets = new ArrayList<String>();
		for (IMakeTarget target : MakeCorePlugin.getDefault().getTargetManager().getTargets(project)) {
			targets.add(target.getName());
		}
		// Compared as lists, so the project's make targets must match the configured ones in both
		// count and order.
		assertEquals(java.util.Arrays.asList(FesaConfigurator.getInstance().getMakeTargets()), targets);
	}

	/** "New FEC" on the deploy file makes the FEC folder with its instance file. */
	@Test
	public void addFecFromDeployMenu() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuFec", "fec1");
		File fec = DeployUnitSupport.fecFolder(deploy, "fec1");
		assertTrue(DeployUnitSupport.MESSAGES.toString(), fec.isDirectory());
		// The instance file is read through the workspace so that it is refreshed first, and it
		// must name the class.
		assertTrue(DeployUnitSupport.read(deploy.getProject().getFile("src/test/fec1/" + DeployUnitSupport.instanceOf(fec).getName()))
				.contains("DuClass"));
		assertTrue(deploy.getProject().getFile("generated/xml/fec1_instance.xsd").exists());
		// a deploy unit with errors gets no FEC: the wizard offers no name and cannot finish
		DeployUnitSupport.write(deploy, DeployUnitSupport.read(deploy).replace("<version>0.1.0</version>", "<version>one</version>"));
		DeployUnitSupport.closeMessagesLater();
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.addFEC", deploy);
		// On an invalid unit, the wizard shows its no-content page instead of the name page.
		assertTrue(dialog.getCurrentPage() instanceof cern.fesa.plugin.pages.FesaNoWizardPage);
		assertFalse(WorkbenchSupport.enabled(dialog.getShell(), "Finish"));
		dialog.close();
	}

	/** "Promote instances" on the deploy file rewrites the FEC's instance for the new version. */
	@Test
	public void promoteInstancesFromDeployMenu() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuPromote", "fec1");
		// The instance file is located before the version changes, and read again after the
		// promotion.
		File instance = DeployUnitSupport.instanceOf(DeployUnitSupport.fecFolder(deploy, "fec1"));
		DeployUnitSupport.write(deploy, DeployUnitSupport.read(deploy).replace("<version>0.1.0</version>", "<version>0.2.0</version>"));
		DeployUnitSupport.runObjectAction("cern.fesa.plugin.deployFile.promote", deploy, null);
		// Read straight from disk, because the promotion writes outside the editor.
		String promoted = new String(java.nio.file.Files.readAllBytes(instance.toPath()), "UTF-8");
		assertTrue(DeployUnitSupport.MESSAGES + promoted, promoted.contains("0.2.0"));
	}

	/** The deploy-unit editor copies the unit under a new name and updates its FESA version. */
	@Test
	public void copyAndUpdateVersionFromDeployEditor() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuOrig", null);
		// The filler fills the first text field of the wizard, which finishNextWizard finds by
		// polling the shells every 300 ms.
		DeployUnitSupport.runEditorAction("cern.fesa.plugin.deploy.copy", deploy, new DeployUnitSupport.DialogFiller() {
			public void fill(Shell shell) {
				DeployUnitSupport.controls(shell, Text.class).get(0).setText("DuCopy");
			}
		});
		IFile copy = ResourcesPlugin.getWorkspace().getRoot().getProject("DuCopy").getFile("src/DuCopy.deploy");
		assertTrue(DeployUnitSupport.MESSAGES.toString(), copy.exists());
		assertTrue(DeployUnitSupport.read(copy).contains("<deploy-unit-name>DuCopy</deploy-unit-name>"));
		// File > New > Copy of a FESA deploy unit: nothing to copy without a deploy unit that reads
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.copyDeployUnit", null);
		assertFalse(WorkbenchSupport.enabled(dialog.getShell(), "Finish"));
		dialog.close();
		IFile broken = deploy.getProject().getFile("src/DuBroken.deploy");
		// A deploy file that holds only an unclosed start tag.
		broken.create(new java.io.ByteArrayInputStream("<deploy-unit>".getBytes("UTF-8")), true, null);
		DeployUnitSupport.closeMessagesLater();
		dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.copyDeployUnit", broken);
		DeployUnitSupport.controls(dialog.getShell(), Text.class).get(0).setText("DuCopyB");
		assertFalse(WorkbenchSupport.enabled(dialog.getShell(), "Finish"));
		dialog.close();

		// The test needs at least two configured FESA versions, since it switches between the
		// first two.
		final String[] versions = FesaConfigurator.getInstance().getFesaVersions();
		// Closed so that the update action opens this unit's editor anew.
		DeployUnitSupport.closeEditors();
		DeployUnitSupport.runEditorAction("cern.fesa.plugin.deploy.updateVersion", deploy, new DeployUnitSupport.DialogFiller() {
			public void fill(Shell shell) {
				Combo combo = DeployUnitSupport.controls(shell, Combo.class).get(0);
				combo.setText(versions[1]);
			}
		});
		assertTrue(DeployUnitSupport.MESSAGES.toString(), DeployUnitSupport.read(deploy).contains(
				"<fesa-version>" + versions[1] + "</fesa-version>"));

		// File > New > FESA version of the deploy unit, on the selected unit: with no editor open, and
		// with the editor of another unit active, which keeps its unit
		DeployUnitSupport.closeEditors();
		// First back to the first version with no editor open, then to the second while the copy's
		// editor is active.
		updateVersion(deploy, versions[0]);
		FesaDeployUnitEditor other = (FesaDeployUnitEditor) org.eclipse.ui.ide.IDE.openEditor(DeployUnitSupport.page(), copy);
		updateVersion(deploy, versions[1]);
		// The active editor of the copy still holds the copy's model after the update on the other
		// unit.
		assertEquals("DuCopy", ((cern.fesa.model.FesaDeployUnit) other.getTmpFesaModel()).getDeployUnitName());
		// a unit with errors cannot be finished
		DeployUnitSupport.write(deploy, DeployUnitSupport.read(deploy).replace("<version>0.1.0</version>", "<version>one</version>"));
		DeployUnitSupport.closeMessagesLater();
		dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.fesaDeployUpdateVersion", deploy);
		DeployUnitSupport.controls(dialog.getShell(), Combo.class).get(0).setText(versions[0]);
		assertFalse(WorkbenchSupport.enabled(dialog.getShell(), "Finish"));
		dialog.close();
	}

	/** Runs File > New > FESA version of the deploy unit on the unit and checks the version written. */
	private static void updateVersion(IFile deploy, String version) throws Exception {
		// The file is read right after Finish without waiting for jobs, so the new version must be
		// written by the time Finish returns.
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.fesaDeployUpdateVersion", deploy);
		DeployUnitSupport.controls(dialog.getShell(), Combo.class).get(0).setText(version);
		DeployUnitSupport.closeMessagesLater();
		DeployUnitSupport.press(dialog.getShell(), "Finish");
		assertTrue(DeployUnitSupport.MESSAGES.toString(), DeployUnitSupport.read(deploy).contains("<fesa-version>" + version
				+ "</fesa-version>"));
	}

	/**
	 * A programmatic select sends no selection event in SWT, so one is fired to let the wizard
	 * react.
	 */
	private static void select(Combo combo) {
		combo.select(0);
		combo.notifyListeners(org.eclipse.swt.SWT.Selection, null);
	}

	/** File > Export > Deliver FESA deploy unit installs the built unit into the delivery folder. */
	@Test
	public void deliverDeployUnitFromExport() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuDeliver", "fec1");
		DeployUnitSupport.runObjectAction("cern.fesa.plugin.design.synchronize", DeployUnitSupport.designFile(), null);
		// A static flag of the lab control layer is set for this test only and reset to false in
		// finally, so later tests run with it off.
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = true;
		try {
			// the project, not the deploy unit, is selected: the deploy unit comes from the file page
			WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.deliverFESADeployUnit",
					deploy.getProject());
			DeployUnitSupport.press(dialog.getShell(), "Next >");
			String[] cpus = FesaConfigurator.getInstance().getLabConfigurator().getCpus();
			String[] accs = FesaConfigurator.getInstance().getLabConfigurator().getAccs();
			// The first combo after the first page is set to its first entry, which the test takes
			// to be the first CPU.
			select(DeployUnitSupport.controls(dialog.getShell(), Combo.class).get(0));
			DeployUnitSupport.press(dialog.getShell(), "Next >");
			List<Combo> combos = DeployUnitSupport.controls(dialog.getShell(), Combo.class);
			// The last combo is set to its first entry, which the test takes to be the first
			// accelerator.
			select(combos.get(combos.size() - 1));
			DeployUnitSupport.closeMessagesLater();
			DeployUnitSupport.press(dialog.getShell(), "Finish");
			DeployUnitSupport.waitJobs();
			// The expected delivery folder is under the user's home, named by the first CPU and
			// the first accelerator, and must hold at least one entry.
			File delivery = new File(System.getProperty("user.home"), "fesa/delivery/" + cpus[0] + "/" + accs[0]);
			assertTrue(DeployUnitSupport.MESSAGES + " " + delivery, delivery.isDirectory() && delivery.list().length > 0);
		} finally {
			FesaLabConstants.FESA_DONTCHECKREPOSITORY = false;
		}
	}
}
