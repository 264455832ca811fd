package cern.fesa.plugin.view;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The single FESA text console, shown in the Console view. It is created on first use and added
 * to the console manager, so it exists even when no console view has been opened yet.
 */
public class FesaConsoleView {

	private static final Logger LOGGER = Logger.getLogger(FesaConsoleView.class);

	private static FesaConsoleView instance = null;

	private MessageConsole console;
	private MessageConsoleStream stream;

	private FesaConsoleView() {
		console = new MessageConsole(FesaPluginConfigurator.getMessage(FesaPluginConstants.FESA_CONSOLE), null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		stream = console.newMessageStream();
	}

	public static synchronized FesaConsoleView getDefault() {
		if (instance == null) {
			instance = new FesaConsoleView();
		}
		return instance;
	}

	/**
	 * Opens the Console view in the active page and brings the FESA console to the front.
	 */
	public static void focusConsoleView() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null && window.getActivePage() != null) {
			try {
				window.getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
			} catch (PartInitException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(getDefault().console);
	}

	public void clear() {
		console.clearConsole();
	}

	public void println(String message) {
		stream.println(message);
	}
}
