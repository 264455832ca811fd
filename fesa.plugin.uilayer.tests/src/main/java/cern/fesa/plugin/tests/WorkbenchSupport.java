package cern.fesa.plugin.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

/** Small helpers of the UI tests: jobs, message boxes, widgets, menu contributions. */
public class WorkbenchSupport {

	/** Texts of the message boxes closed once {@link #start()} has run. */
	public static final List<String> MESSAGES = ClassJobs.messages;

	/** A class project made the way the class wizard makes it, from the first template. */
	public static IProject classProject(String name, String version) throws Exception {
		IProject project = FesaPluginUtils.createCDTFesaProject(name, FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID,
				version);
		FesaPluginUtils.createFesaClassProject(project, name, name, version, FesaConfigurator.getInstance()
				.getClassManagement().getFESAClassTemplates(version)[0]);
		return project;
	}

	/** Runs the display loop until no job has run or waited for half a second (at most a minute). */
	public static void waitForJobs() {
		long end = System.currentTimeMillis() + 60000;
		int idle = 0;
		while (idle < 5 && System.currentTimeMillis() < end) {
			spin(100);
			idle = Job.getJobManager().isIdle() ? idle + 1 : 0;
		}
		if (idle < 5) {
			for (Job job : Job.getJobManager().find(null)) {
				System.out.println("Still busy: " + job.getName() + " " + job.getState());
			}
		}
	}

	/** Notes in errors each error that the platform logs until the returned listener is removed. */
	public static ILogListener logErrors(final List<String> errors) {
		ILogListener log = new ILogListener() {
			public void logging(IStatus status, String plugin) {
				if (status.getSeverity() == IStatus.ERROR) {
					errors.add(status.getMessage() + " " + status.getException());
				}
			}
		};
		Platform.addLogListener(log);
		return log;
	}

	/** Runs the display loop for the given time. */
	public static void spin(long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Makes the workbench window the active one again (other tests' dialogs may have left none
	 * active) and from now on notes every message box that opens in MESSAGES and closes it (one watcher
	 * serves all tests, so no other one closes a box first).
	 */
	public static void start() {
		// timers other tests left to close their message boxes fire first, while no shell is active
		spin(1500);
		PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
		spin(300);
		ClassJobs.watchMessageBoxes();
	}

	/** The delegate of a popup-menu action, created from the extension registry as the workbench does. */
	public static Object popupAction(String actionId) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"org.eclipse.ui.popupMenus")) {
			for (IConfigurationElement action : contribution.getChildren("action")) {
				if (actionId.equals(action.getAttribute("id"))) {
					return action.createExecutableExtension("class");
				}
			}
		}
		throw new IllegalArgumentException(actionId);
	}

	public static WizardDialog open(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Presses the button of the given label (Next >, Finish) as a click does. */
	public static void press(Shell shell, String label) {
		for (Button button : controls(shell, Button.class)) {
			if (button.getText().replace("&", "").startsWith(label)) {
				if (!button.isEnabled()) {
					throw new IllegalStateException(label + " is disabled");
				}
				button.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new IllegalArgumentException(label);
	}

	public static boolean enabled(Shell shell, String label) {
		for (Button button : controls(shell, Button.class)) {
			if (button.getText().replace("&", "").startsWith(label)) {
				return button.isEnabled();
			}
		}
		return false;
	}

	public static <T> List<T> controls(Control root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (type.isInstance(root)) {
			result.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				result.addAll(controls(child, type));
			}
		}
		return result;
	}

	/** A class name that is new in the workspace and in the repository of earlier runs. */
	public static String uniqueName(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis() % 100000000L);
	}
}
