/*
 * Drives the instance-file features of a deploy unit through the live workbench. Each test builds
 * a deploy unit with one FEC, finds its instance file with instanceFile, runs editor or
 * context-menu actions, and checks the file text, problem markers and messages. The table helpers
 * work as a chain: table switches the multi-page editor to its table page and fetches the viewer
 * by reflection. Then column finds a column by its header, and edit and menu change that table and
 * return the editor's text after spinning the event loop. setUp resets shared state before each
 * test, and tearDown deletes the projects once after all of them.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.editor.FesaInstantiationEditor;

/** Instance files of a FEC: the new-instance wizard, the instance editor's table, the navigator and the version update. */
public class InstanceTest {

	/**
	 * MESSAGES is static and shared by every test, so it and any open editors are reset before
	 * each one; otherwise getActiveEditor could return an editor left open by an earlier test.
	 */
	@Before
	public void setUp() {
		DeployUnitSupport.MESSAGES.clear();
		DeployUnitSupport.closeEditors();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		DeployUnitSupport.deleteProjects();
	}

	/**
	 * Only the file name is taken from the file instanceOf finds on disk; the workspace path is
	 * built from the FEC name, so the result matches only when the FEC folder is src/test/<fec>
	 * inside the project.
	 */
	private static IFile instanceFile(IFile deploy, String fec) {
		File file = DeployUnitSupport.instanceOf(DeployUnitSupport.fecFolder(deploy, fec));
		return deploy.getProject().getFile("src/test/" + fec + "/" + file.getName());
	}

	/** "New instance file" in the deploy-unit editor, then a device value edited in the table. */
	@Test
	public void newInstanceAndTableEdit() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuInst", "fec1");
		// The instance file made by deployUnit is removed so the action must create one; the
		// created file carries a suffix after the deploy unit's name, which the startsWith check
		// below expects.
		new File(DeployUnitSupport.fecFolder(deploy, "fec1"), "DuInst.instance").delete();
		// select() alone fires no listeners in SWT, so the Selection event is sent by hand for the
		// dialog to see the first FEC chosen.
		DeployUnitSupport.DialogFiller firstFec = new DeployUnitSupport.DialogFiller() {
			public void fill(Shell shell) {
				Combo fec = DeployUnitSupport.controls(shell, Combo.class).get(0);
				fec.select(0);
				fec.notifyListeners(SWT.Selection, null);
			}
		};
		IEditorPart editor = DeployUnitSupport.runEditorAction("cern.fesa.plugin.deploy.newInstance", deploy, firstFec);
		IFile instance = instanceFile(deploy, "fec1");
		assertTrue(DeployUnitSupport.MESSAGES.toString(), instance.exists());
		assertTrue(instance.getName(), instance.getName().startsWith("DuInst.instance_DuInst_"));
		// the same from the deploy file's context menu
		DeployUnitSupport.closeEditors();
		// Deleting the file again makes the context-menu path prove that it creates the file
		// itself rather than finding the first one.
		instance.delete(true, null);
		DeployUnitSupport.runObjectAction("cern.fesa.plugin.deployFile.newInstance", deploy, firstFec);
		assertTrue(DeployUnitSupport.MESSAGES.toString(), instance.exists());
		assertTrue(DeployUnitSupport.read(instance).contains("DuClass_fec1"));
		assertTrue(DeployUnitSupport.page().getActiveEditor() instanceof FesaInstantiationEditor);
		// The editor returned earlier was closed by closeEditors; the instance editor opened by
		// the context-menu action is the one to drive from here on.
		editor = DeployUnitSupport.page().getActiveEditor();
		TableViewer table = table(editor);
		int column = column(table, "setting");
		// Setting 42 on the first row must show as that setting's value attribute, and lastcheckok
		// records that the editor's own check passed.
		assertTrue(edit(table, column, "42").contains("<setting value=\"42\""));
		assertTrue(((FesaInstantiationEditor) editor).lastcheckok);
		// the FEC's schema types the field: a double cannot be "abc"
		String text = edit(table, column, "abc");
		assertTrue(text, instance.findMarkers("cern.fesa.problemmarker", true, 0).length > 0);
		// a notification priority that is not a number: the save keeps the text and reports it
		assertTrue(text, text.contains(" prio=\""));
		// The document is changed through the file buffer manager rather than on disk, so the open
		// editor holds the new text and doSave writes it; replaceFirst swaps only the first prio
		// attribute, whatever its value was.
		org.eclipse.core.filebuffers.FileBuffers.getTextFileBufferManager().getTextFileBuffer(instance.getFullPath(),
				org.eclipse.core.filebuffers.LocationKind.IFILE).getDocument().set(text.replaceFirst(" prio=\"[^\"]*\"",
				" prio=\"high\""));
		DeployUnitSupport.closeMessagesLater();
		editor.doSave(null);
		assertTrue(DeployUnitSupport.read(instance).contains(" prio=\"high\""));
		// Every marker message is joined into one string, so the check can match one message among
		// several and a failure shows them all.
		String markers = "";
		for (org.eclipse.core.resources.IMarker marker : instance.findMarkers("cern.fesa.problemmarker", true, 0)) {
			markers += marker.getAttribute(org.eclipse.core.resources.IMarker.MESSAGE, "") + "\n";
		}
		assertTrue(markers, markers.contains("The priority 'high' of the client notification"));
		// a deploy unit with errors gets no instance file: File > New offers no FEC
		DeployUnitSupport.write(deploy, DeployUnitSupport.read(deploy).replace("<version>0.1.0</version>", "<version>one</version>"));
		DeployUnitSupport.closeMessagesLater();
		org.eclipse.jface.wizard.WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.newInstantiation", deploy);
		assertTrue(dialog.getCurrentPage() instanceof cern.fesa.plugin.pages.FesaNoWizardPage);
		dialog.close();
	}

	/** The class's table page of an instance editor. */
	private static TableViewer table(IEditorPart editor) throws Exception {
		// setActivePage is protected in MultiPageEditorPart, so it is called by reflection to open
		// page 2; tableEditor is private and is read the same way. The 500 ms spin after setFocus
		// lets the page be built before the viewer is used.
		java.lang.reflect.Method setPage = org.eclipse.ui.part.MultiPageEditorPart.class.getDeclaredMethod(
				"setActivePage", int.class);
		setPage.setAccessible(true);
		setPage.invoke(editor, 2);
		editor.setFocus();
		DeployUnitSupport.spin(500);
		java.lang.reflect.Field field = FesaInstantiationEditor.class.getDeclaredField("tableEditor");
		field.setAccessible(true);
		return (TableViewer) field.get(editor);
	}

	/**
	 * Returns the index of the first column whose header starts with name. If no header matches,
	 * the loop runs past the last column and SWT's getColumn throws.
	 */
	private static int column(TableViewer table, String name) {
		int column = 0;
		while (!table.getTable().getColumn(column).getText().startsWith(name)) {
			column++;
		}
		return column;
	}

	/** The table's context menu, right-clicked on a cell of a column that is not the last. */
	@Test
	public void tableContextMenu() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuTable", "fec1");
		IFile instance = instanceFile(deploy, "fec1");
		// A failing menu handler may only log an error rather than throw, so logged errors are
		// collected and checked after the listener is removed in finally.
		List<String> errors = new java.util.ArrayList<String>();
		ILogListener log = WorkbenchSupport.logErrors(errors);
		try {
			TableViewer table = table(IDE.openEditor(DeployUnitSupport.page(), instance));
			int column = column(table, "setting");
			assertTrue(column < table.getTable().getColumnCount() - 1);
			// Copy instance on row 0, with row 0 selected, turns one device into two: splitting on
			// the device-instance tag then yields 3 pieces, and the table has 2 rows.
			String text = menu(table, "Copy instance", 0, column, 0);
			assertTrue(text, text.split("<device-instance ").length == 3 && table.getTable().getItemCount() == 2);
			edit(table, column, "7");
			// With rows 0 and 1 selected, the 7 just typed into row 0 goes to both rows, so two
			// settings carry value 7 and split yields 3 pieces.
			text = menu(table, "Use value for all selected instances", 0, column, 0, 1);
			assertTrue(text, text.split("<setting value=\"7\"").length == 3);
			edit(table, column, "5");
			// Only row 0 is selected here, yet both rows must get 5, which sets this item apart
			// from the one above.
			text = menu(table, "Use value for all instances", 0, column, 0);
			assertTrue(text, text.split("<setting value=\"5\"").length == 3);
			// Right-clicking row 1 with row 1 selected removes that row, leaving one device: split
			// yields 2 pieces and the table has 1 row.
			text = menu(table, "Remove instance", 1, column, 1);
			assertTrue(text, text.split("<device-instance ").length == 2 && table.getTable().getItemCount() == 1);
		} finally {
			Platform.removeLogListener(log);
		}
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/** Selects the rows, right-clicks the cell and runs the context-menu item as the event loop does; returns the text. */
	private static String menu(TableViewer viewer, String label, int row, int column, int... selected) {
		// Rows are selected before the right-click (button 3), which lands 2 pixels inside the
		// cell's corner so the table's listeners see that cell; the Show event fills the menu as a
		// real opening would. Each item whose text equals label fires through asyncExec, so its
		// handler runs from the event loop inside spin. If no item matches, nothing runs and the
		// returned text is unchanged.
		Table table = viewer.getTable();
		table.setSelection(selected);
		Rectangle cell = table.getItem(row).getBounds(column);
		Event click = new Event();
		click.button = 3;
		click.x = cell.x + 2;
		click.y = cell.y + 2;
		table.notifyListeners(SWT.MouseDown, click);
		table.getMenu().notifyListeners(SWT.Show, new Event());
		for (final MenuItem item : table.getMenu().getItems()) {
			if (label.equals(item.getText())) {
				table.getDisplay().asyncExec(new Runnable() {
					public void run() {
						item.notifyListeners(SWT.Selection, new Event());
					}
				});
			}
		}
		// 4000 ms gives the action and the editor's check time to finish before the text is read.
		DeployUnitSupport.spin(4000);
		return ((FesaInstantiationEditor) DeployUnitSupport.page().getActiveEditor()).getText();
	}

	/** Edits a cell of the instance editor's table, lets the editor check the text and returns it. */
	private static String edit(TableViewer table, int column, String value) {
		table.editElement(table.getElementAt(0), column); // the first device, as the table shows it now
		List<Text> texts = DeployUnitSupport.controls(table.getTable(), Text.class);
		Text text = texts.get(texts.size() - 1); // the cell editor made for this edit
		// DefaultSelection is the event the Enter key sends, which makes the JFace text cell
		// editor apply the value; setText alone would leave the edit open.
		text.setText(value);
		text.notifyListeners(SWT.DefaultSelection, null);
		DeployUnitSupport.spin(4000);
		return ((FesaInstantiationEditor) DeployUnitSupport.page().getActiveEditor()).getText();
	}

	/** "Update navigator file" and "Launch navigator" in the instance editor. */
	@Test
	public void navigatorFromInstanceEditor() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuNav", "fec1");
		IFile instance = instanceFile(deploy, "fec1");
		// A server name is inserted right after the FEC name, so the navigator file written from
		// the instance can be checked for it below.
		DeployUnitSupport.write(instance, DeployUnitSupport.read(instance).replace("</fec-name>", "</fec-name>\n        <server-name>srv1</server-name>"));
		File navigator = new File(DeployUnitSupport.fecFolder(deploy, "fec1"), "navigator.xml");
		DeployUnitSupport.runEditorAction("cern.fesa.plugin.instance.updateNavigator", instance, null);
		assertTrue(DeployUnitSupport.MESSAGES.toString(), navigator.isFile());
		// the navigator stand-in reads the file it is started on: its access time passes the rewrite's
		java.nio.file.Path path = navigator.toPath();
		// Both times are set one hour back, so a later rewrite and a later read can each be
		// detected by comparing against this past value.
		java.nio.file.attribute.FileTime past = java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() - 3600000);
		java.nio.file.Files.getFileAttributeView(path, java.nio.file.attribute.BasicFileAttributeView.class).setTimes(past,
				past, null);
		// The launch may show Swing dialogs, so this daemon thread disposes every visible JDialog
		// every 200 ms so the action does not wait on one. The interrupt after the launch ends the
		// loop, either at its check or during sleep.
		Thread prompt = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					for (java.awt.Window window : java.awt.Window.getWindows()) {
						if (window instanceof javax.swing.JDialog && window.isVisible()) {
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
		prompt.setDaemon(true);
		prompt.start();
		DeployUnitSupport.closeEditors();
		DeployUnitSupport.runEditorAction("cern.fesa.plugin.instance.launchNavigator", instance, null);
		prompt.interrupt();
		java.nio.file.attribute.BasicFileAttributes times = null;
		// The loop polls every 100 ms for up to 10 s until the file has been rewritten after the
		// past time and then read, with the access time not before the modification time. The
		// asserts after it repeat both checks, so a timeout reports which one failed.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			times = java.nio.file.Files.readAttributes(path, java.nio.file.attribute.BasicFileAttributes.class);
			if (times.lastModifiedTime().compareTo(past) > 0 && times.lastAccessTime().compareTo(times.lastModifiedTime()) >= 0) {
				break;
			}
		}
		assertTrue(DeployUnitSupport.MESSAGES.toString(), times.lastModifiedTime().compareTo(past) > 0);
		assertTrue(new String(java.nio.file.Files.readAllBytes(path), "UTF-8").contains("srv1"));
		assertTrue("navigator not started; " + DeployUnitSupport.MESSAGES, times.lastAccessTime().compareTo(times.lastModifiedTime()) >= 0);
	}

	/** "Update FESA version" in the instance editor. */
	@Test
	public void updateInstanceVersion() throws Exception {
		IFile deploy = DeployUnitSupport.deployUnit("DuInstVersion", "fec1");
		IFile instance = instanceFile(deploy, "fec1");
		// Index 1 of the configured versions is used; pluginIsActiveAfterStartUp requires at least
		// two. The combo's text is set directly rather than selected.
		final String version = FesaConfigurator.getInstance().getFesaVersions()[1];
		DeployUnitSupport.runEditorAction("cern.fesa.plugin.instance.updateVersion", instance, new DeployUnitSupport.DialogFiller() {
			public void fill(Shell shell) {
				DeployUnitSupport.controls(shell, Combo.class).get(0).setText(version);
			}
		});
		// The failure message includes the file's text, so a missing version element can be seen.
		assertTrue(DeployUnitSupport.MESSAGES + DeployUnitSupport.read(instance), DeployUnitSupport.read(instance).contains(
				"<fesa-version>" + version + "</fesa-version>"));
	}
}
