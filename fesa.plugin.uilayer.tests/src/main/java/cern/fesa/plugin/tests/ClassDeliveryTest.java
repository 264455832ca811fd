/*
 * Drives the FESA export wizard end to end on a class project that has been shared into the lab's
 * class repository. A timer-driven filler picks the lab CPU and presses Finish. The test then
 * waits for the "Delivering" jobs and checks four things: no message box appeared, another class's
 * design open in the focused editor is untouched, the delivered design was rewritten, and the
 * delivery and inheritance-view folders hold the expected files. Last, it makes the design invalid
 * and checks that the wizard stops at its file-selection page.
 */
package cern.fesa.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.repository.FesaRepositoryManagement;
import cern.fesa.controllayer.FesaLabConfigurator;
import gsi.fesa.labcontrollayer.FesaLabConstants;

/**
 * Delivery of a class shared into the local class repository, through File > Export > FESA.
 */
public class ClassDeliveryTest {

	@Test
	public void exportWizardDeliversClassAndPublishesViews() throws Exception {
		// The current milliseconds modulo 1,000,000 give up to six digits, so repeated runs get
		// fresh project names, e.g. "Delivered123456".
		String name = "Delivered" + System.currentTimeMillis() % 1000000;
		IProject project = ClassJobs.createClassProject(name, "2.0.0");
		FesaLabConfigurator lab = FesaConfigurator.getInstance().getLabConfigurator();
		new FesaRepositoryManagement().shareProjectIntoRepository(project, lab.getSVNrepoClass());

		// another class's design is open in the focused editor: it keeps its own design
		org.eclipse.core.resources.IFile other = ClassJobs.design(ClassJobs.createClassProject(name + "B", "2.0.0"));
		// The other design's text is kept here so that the later equality check can show delivery
		// never wrote into the focused editor's design.
		String otherText = DeployUnitSupport.read(other);
		ClassJobs.open(other).setFocus();
		// Setting the modification time to 1000 ms makes the later "lastModified() > 1000" check
		// prove that delivery wrote the design again.
		ClassJobs.design(project).getLocation().toFile().setLastModified(1000);

		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(
				"cern.fesa.plugin.wizards.deliverFESAClass").createWizard();
		// the project, not its design, is selected: the wizard's file page takes the design from it
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// The dialog does not block, so open returns at once and the test goes on; the filler then
		// runs from the display timer.
		dialog.setBlockOnOpen(false);
		// This clears the recorded messages and closes any message box, so that assertNoMessage
		// later fails with their texts.
		ClassJobs.watchMessageBoxes();
		ClassJobs.finishWizardWhenOpen(new ClassJobs.Filler() {
			public void fill(Shell shell) {
				Combo cpu = ClassJobs.controls(shell, Combo.class).get(0);
				cpu.select(cpu.indexOf(FesaConfigurator.getInstance().getLabConfigurator().getCpu()));
				// A programmatic select sends no Selection event in SWT, so the event is sent by
				// hand for the page to see the chosen CPU.
				cpu.notifyListeners(SWT.Selection, new Event());
			}
		});
		dialog.open();
		ClassJobs.flush();
		// This runs the event loop while any job named "Delivering..." exists, for at most 180 s.
		ClassJobs.waitForJobs("Delivering");
		ClassJobs.assertNoMessage();
		assertEquals(otherText, DeployUnitSupport.read(other));
		assertTrue(ClassJobs.design(project).getLocation().toFile().lastModified() > 1000);

		// These values fill the placeholders in the lab's delivery and inheritance-view directory
		// patterns, with release 2.0.0 and class version 0.1.0.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, "2.0.0");
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, lab.getCpu());
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_NAME, name);
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_VERSION, "0.1.0");
		parameters.put("STATE", FesaLabConstants.FESA_STATE_DEVELOPMENT);
		File delivery = new File(FesaUtils.replaceParameters(lab.getClassDeliveryDirectory(), parameters));
		assertTrue(delivery.getPath(), new File(delivery, "lib" + name + ".a").isFile());
		File views = new File(FesaUtils.replaceParameters(lab.getInheritanceViewsDirectory(), parameters));
		// list() gives null when the folder is missing, which is checked first; exactly two
		// entries are expected.
		assertTrue(views.getPath(), views.list() != null && views.list().length == 2);

		// a selected design with errors is dropped: the wizard asks for the file
		org.eclipse.core.resources.IFile design = ClassJobs.design(project);
		// An unknown state value makes the design invalid.
		DeployUnitSupport.write(design, DeployUnitSupport.read(design).replace("<state>development</state>", "<state>nonsense</state>"));
		dialog = DeployUnitSupport.openWizard("cern.fesa.plugin.wizards.deliverFESAClass", design);
		assertTrue(dialog.getCurrentPage() instanceof cern.fesa.plugin.pages.FesaSelectFileWizardPage);
		dialog.close();
	}
}
