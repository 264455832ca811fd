package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

import cern.fesa.model.FesaClass;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.utils.FesaPluginUtils;

/**
 * Copy of a class from the design's context menu, and update of its FESA version from the class
 * editor's toolbar; both through their wizard.
 */
public class ClassCopyTest {

	@Test
	public void copyClassMakesNewClassProjectUnderNewName() throws Exception {
		IProject original = ClassJobs.createClassProject("Original", "2.0.0");
		ClassJobs.watchMessageBoxes();
		ClassJobs.finishWizardWhenOpen(new ClassJobs.Filler() {
			public void fill(Shell shell) {
				ClassJobs.controls(shell, Text.class).get(0).setText("Copied");
			}
		});
		ClassJobs.runPopupAction("cern.fesa.plugin.design.copy", ClassJobs.design(original));
		ClassJobs.flush();
		ClassJobs.assertNoMessage();
		IProject copy = ResourcesPlugin.getWorkspace().getRoot().getProject("Copied");
		assertTrue(copy.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID));
		IFile design = ClassJobs.design(copy);
		FesaClass copied = read(design);
		assertEquals("Copied", copied.getName());
		assertEquals("0.0.1", copied.getVersion());
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		assertEquals(design, ((IFileEditorInput) editor.getEditorInput()).getFile());
		// a design with errors is not copied
		IFile source = ClassJobs.design(original);
		DeployUnitSupport.write(source, DeployUnitSupport.read(source).replace("<state>development</state>", "<state>nonsense</state>"));
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.copyClass", source);
		DeployUnitSupport.controls(dialog.getShell(), Text.class).get(0).setText("CopiedTwice");
		assertFalse(WorkbenchSupport.enabled(dialog.getShell(), "Finish"));
		dialog.close();
	}

	@Test
	public void updateVersionConvertsDesignWhichStillValidates() throws Exception {
		IProject project = ClassJobs.createClassProject("Versioned", "1.0.0");
		IEditorPart editor = ClassJobs.open(ClassJobs.design(project));
		ClassJobs.watchMessageBoxes();
		ClassJobs.finishWizardWhenOpen(new ClassJobs.Filler() {
			public void fill(Shell shell) {
				ClassJobs.controls(shell, Combo.class).get(0).setText("2.0.0");
			}
		});
		ClassJobs.runEditorAction("cern.fesa.plugin.class.updateVersion", editor);
		ClassJobs.flush();
		ClassJobs.assertNoMessage();
		assertEquals("2.0.0", read(ClassJobs.design(project)).getFesaVersion());

		// File > New > FESA version of the class design, on the selected design: with the editor of
		// another class active, which keeps its class, and with an editor of another kind active
		IFile other = ClassJobs.design(ClassJobs.createClassProject("VersionedOther", "1.0.0"));
		updateVersion(other, "2.0.0");
		assertEquals("Versioned", ((FesaClass) ((FesaEditor) editor).getTmpFesaModel()).getName());
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeAllEditors(false);
		IDE.openEditor(page, project.getFile(".project"), "org.eclipse.ui.DefaultTextEditor");
		updateVersion(ClassJobs.design(project), "1.0.0");
		// a design with errors cannot be finished
		DeployUnitSupport.write(other, DeployUnitSupport.read(other).replace("<state>development</state>", "<state>nonsense</state>"));
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.fesaDesignUpdateVersion", other);
		DeployUnitSupport.controls(dialog.getShell(), Combo.class).get(0).setText("1.0.0");
		assertFalse(WorkbenchSupport.enabled(dialog.getShell(), "Finish"));
		dialog.close();
	}

	/** Runs File > New > FESA version of the class design on the design and checks the version written. */
	private static void updateVersion(IFile design, String version) throws Exception {
		WizardDialog dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.fesaDesignUpdateVersion", design);
		DeployUnitSupport.controls(dialog.getShell(), Combo.class).get(0).setText(version);
		DeployUnitSupport.press(dialog.getShell(), "Finish");
		assertTrue(ClassJobs.messages.toString(), DeployUnitSupport.read(design).contains("<fesa-version>" + version
				+ "</fesa-version>"));
	}

	/** The design read as the plug-in reads it; a design with errors fails. */
	private static FesaClass read(IFile design) throws Exception {
		FesaClass fesaClass = new FesaClass();
		assertEquals("[]", fesaClass.setXmlContent(FesaPluginUtils.extractDOM(design)).toString());
		return fesaClass;
	}
}
