/*
 * For an instantiation model, builds a navigator input file in the FEC folder of the edited
 * instance file and starts the external navigator program on that folder. The steps run in this
 * order: read the instance from the FEC folder, work out the server name, load the design XML of
 * each class, read the timing network, write the navigator file, then build the launch command and
 * start it. When the instance gives no server name, the user is asked for one, with the stored
 * default filled in, and the answer is saved both in the configurator and in the preference store.
 * Every exception is caught here, so nothing reaches the base handlers. Any other model type does
 * nothing but reset the cursor.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.editor.FesaInstantiationEditor;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implementation of an Eclipse action. Generates navigator file content and
 * launch property and timing navigator with this file as input.
 */
public class FesaLaunchNavigator extends FesaBaseEditorAction {

    /**
    * Logger for this class
    */
    private static Logger LOGGER = Logger.getLogger(FesaLaunchNavigator.class);

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction() {
        try {
            if (currentEditor.getTmpFesaModel() instanceof FesaInstantiationClass) {
                // The cast assumes that an editor holding an instantiation model is always a
                // FesaInstantiationEditor.
                FesaInstantiationEditor instanceEditor = (FesaInstantiationEditor) currentEditor;
                IFileEditorInput input = (IFileEditorInput) instanceEditor.getEditorInput();
                // The FEC folder is the parent of the edited file; for a file at the project root
                // the parent is a project, and the failed cast lands in the outer catch.
                IFolder fecDirectory = (IFolder) input.getFile().getParent();

                // Get Instance instance from FEC Directory
                FesaInstantiationClass instance = FesaUtils.getInstanceFromFEC(fecDirectory.getLocation().toFile());

                String serverName = null;
                try {
                    // A FesaException here is only printed and leaves serverName null, which sends
                    // control into the prompt below.
                    serverName = instance.getServerName();
                } catch (FesaException e) {
                    e.printStackTrace();
                }
                
                // Server name not specified in the instance
                if(serverName == null) {
                    // The configurator's stored name is used only as the dialog's initial text.
                    serverName = FesaPluginConfigurator.getDefault().getServerName();
                    // Open input dialog
                    serverName = JOptionPane.showInputDialog(null, "Introduce server name", serverName);
                    // Cancelled: nothing is stored and the navigator is not launched.
                    if (serverName == null) {
                        // This early return skips the cursor reset at the end, but the base run's
                        // finally still sets the arrow cursor.
                        return;
                    }

                    // Set to plugin configurator
                    FesaPluginConfigurator.getDefault().setServerName(serverName);

                    // Set to preferences
                    FesaPluginConfigurator.getDefault().getPreferenceStore().setValue(FesaPluginConstants.SERVER_NAME,
                                                                                      serverName);
                }
              
                // Get classes from instance to get the xml DOM
                List<FesaClass> fesaClasses = instance.getClasses();
                
                // A failure to read one class's XML is shown but does not stop the loop; that
                // class keeps whatever XML content it had.
                for (FesaClass fesaClass : fesaClasses) {

                    // For example, a class MyClass resolves to its class folder, then the source
                    // directory, then MyClass plus the class file extension.
                    File classFile = new File(GlobalPathSearchUtils.getClassFolderFromClassName(input.getFile(), fesaClass.getName())
                                              + File.separator
                                              + FesaConstants.FESA_SRC_DIRECTORY
                                              + File.separator + fesaClass.getName() + FesaConstants.CLASS_EXTENSION);

                    Document doc = null;
                    try {
                        doc = FesaUtils.extractDOM(classFile);
                        fesaClass.setXmlContent(doc);
                    } catch (SAXException e) {
                        LOGGER.error(e.getMessage(), e);
                        FesaPluginUtils.showError(e.getMessage());
                    } catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                        FesaPluginUtils.showError(e.getMessage());
                    } catch (TransformerException e) {
                        LOGGER.error(e.getMessage(), e);
                        FesaPluginUtils.showError(e.getMessage());
                    }
                }

                // Get timing network
                String networkName = FesaUtils.getTimingNetwork(fecDirectory.getLocation().toFile());

                // Create navigator file 
                File file = FesaUtils.createNavigatorFile(fecDirectory.getLocation().toFile(),
                                                          fesaClasses.toArray(new FesaClass[fesaClasses.size()]),
                                                          instance, serverName, networkName);

                // Check file exists
                if (file.exists()) {
                    // Build the navigator launch command
                    String launch = FesaConfigurator.getInstance().getLabConfigurator().getNavigatorPath();

                    HashMap<String, String> replacements = new HashMap<String, String>();
                    replacements.put(FesaConstants.FESA_RELEASE_PARAMETER,
                                     currentEditor.getTmpFesaModel().getFesaVersion());
                    // The release placeholder in the configured navigator path is replaced by the
                    // model's FESA version, so each release launches its own navigator.
                    launch = FesaUtils.replaceParameters(launch, replacements);

                    // The program and the FEC folder are passed as an argument list, so paths may
                    // hold spaces. The program's output goes to the IDE's own output.
                    new ProcessBuilder(launch, fecDirectory.getLocation().toFile().getAbsolutePath())
                            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start()
                            .getOutputStream().close();
                    
                } else {
                    // Reported when the navigator file was not created.
                    LOGGER.error(FesaPluginConfigurator.getMessage(FesaPluginConstants.FESA_NAVIGATOR_NO_INPUT));
                    FesaPluginUtils.showError(FesaPluginConfigurator.getMessage(FesaPluginConstants.FESA_NAVIGATOR_NO_INPUT));
                }
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        }
        if (null != Display.getDefault().getActiveShell()) {
            Display.getDefault().getActiveShell().setCursor(null);
        }
    }
    
    
   

}
