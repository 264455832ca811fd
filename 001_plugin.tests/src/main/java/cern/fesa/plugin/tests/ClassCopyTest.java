package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import cern.fesa.model.FesaClass;
import cern.fesa.plugin.core.FesaPluginConstants;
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
	}

	/** The design read as the plug-in reads it; a design with errors fails. */
	private static FesaClass read(IFile design) throws Exception {
		FesaClass fesaClass = new FesaClass();
		assertEquals("[]", fesaClass.setXmlContent(FesaPluginUtils.extractDOM(design)).toString());
		return fesaClass;
	}
}
