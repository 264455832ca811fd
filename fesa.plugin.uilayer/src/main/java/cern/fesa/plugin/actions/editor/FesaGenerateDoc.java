/*
 * Creates an XML class documentation file for the FESA class open in the editor and opens it in
 * the class documentation editor. The class folder is found from the edited file's location, and a
 * documentation folder is derived from it and the class name; that folder is created if it is
 * missing. The configured class documentation management builds a new documentation model for the
 * class's FESA version, and it is written only when no file with that name exists yet. Failures
 * from writing, XML transformation, opening the editor or refreshing are logged and shown here; a
 * FesaException from locating the class folder or creating the model goes up to the base run
 * handler.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassDocManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaClassDoc;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.editor.FesaClassDocEditor;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Implementation of an Eclipse action. Generates a class documentation for a
 * FESA class model.
 */
public class FesaGenerateDoc extends FesaBaseEditorAction {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(FesaGenerateDoc.class);

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction() throws FesaException {

        IFileEditorInput fileEditorInput;
        IProject project;
        // Starts as null, but both branches of the existence check below assign it before it is
        // used.
        IFolder classDocFolder = null;

        fileEditorInput = (IFileEditorInput) currentEditor.getEditorInput();
        project = fileEditorInput.getFile().getProject();

        // Filesystem path of the edited design file; the documentation directory below is built
        // from the class directory derived from it.
        File classFolder = FesaUtils.getClassDirectory(fileEditorInput.getFile().getLocation().toFile());

        // The cast assumes the editor holds a FesaClass model; its name and FESA version drive
        // everything that follows.
        FesaClass tmpFesaClass = (FesaClass) currentEditor.getTmpFesaModel();
        String className = tmpFesaClass.getName();

        File docDirectory = FesaUtils.getDocDirectory(classFolder, className);

        LOGGER.info("Generating XML documentation file for " + className + " in " + docDirectory.getName());

        // Either branch maps the directory into a workspace folder with transformFolder; mkdir
        // creates only the last path segment.
        if (docDirectory.exists()) {
            classDocFolder = FesaPluginUtils.transformFolder(docDirectory);
        } else {
            docDirectory.mkdir();
            classDocFolder = FesaPluginUtils.transformFolder(docDirectory);
        }

        IFesaClassDocManagement classDocManagement = FesaPluginConfigurator.getDefault().getFesaConfigurator()
                .getClassDocManagement();
        String fesaVersion = tmpFesaClass.getFesaVersion();
        // The documentation model is matched to the class's FESA version; a null result goes to
        // the else branch, which only logs.
        FesaClassDoc classDoc = classDocManagement.createClassDoc(fesaVersion);

        if (classDoc != null) {
            classDoc.setDesignClassName(className);
            IFile f;
            try {
                // Obtain FESA class documentation XML name
                HashMap<String, String> replacements = new HashMap<String, String>();
                // The file name comes from a template in which the className parameter is replaced
                // by the class name.
                replacements.put("className", className);
                String classDocFileName = FesaUtils.replaceParameters(FesaConstants.FESA_CLASS_DOC_XML_NAME,
                        replacements);
                f = classDocFolder.getFile(classDocFileName);

                File file = new File(f.getFullPath().toOSString());
                // An existing documentation file is never overwritten; that branch only logs.
                if (!file.exists()) {
                    // Write the XML file
                    FesaUtils.writeXMLDocument(classDoc.getXmlContent(), f.getFullPath().toFile());
                    // The file was written outside the Eclipse resource API, so the project is
                    // refreshed to make the workspace see it before it is resolved and opened.
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);

                    if (file.exists()) {
                        LOGGER.info("XML documentation base for FESA class " + className + " created.");
                        // Resolves the same path back to a workspace IFile, so the accessibility
                        // check and the editor use the file that was just written.
                        IFile fileToOpen = ResourcesPlugin.getWorkspace().getRoot()
                                .getFileForLocation(f.getFullPath());

                        if (fileToOpen.isAccessible()) {
                            // Open the file in the class documentation editor
                            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                            try {
                                LOGGER.debug("Open file " + fileToOpen.getFullPath() + "in FESA class documentation editor");
                                // The returned editor is cast to FesaClassDocEditor, so the given
                                // editor ID must map to that type.
                                FesaClassDocEditor editor = (FesaClassDocEditor) IDE.openEditor(page, fileToOpen,
                                        FesaClassDocEditor.ID);

                                // Hands the in-memory model, with its design class name already
                                // set, to the new editor instead of making it reparse the file.
                                editor.setTmpFesaModel(classDoc);

                            } catch (PartInitException e) {
                                // A failure to open the editor is only logged, not shown; the file
                                // stays written.
                                LOGGER.error(e.getMessage());
                            }
                        } else {
                            LOGGER.error("File " + fileToOpen.getName() + " is not accessible.");
                        }
                    }
                } else {
                    LOGGER.info("XML documentation base for FESA class " + className + " is already existing.");
                }

            } catch (IOException e) {
                LOGGER.error(e.getMessage());
                FesaPluginUtils.showError(e.getMessage());
            } catch (TransformerFactoryConfigurationError e) {
                LOGGER.error(e.getMessage());
                FesaPluginUtils.showError(e.getMessage());
            } catch (TransformerException e) {
                LOGGER.error(e.getMessage());
                FesaPluginUtils.showError(e.getMessage());
            } catch (PartInitException e) {
                LOGGER.error(e.getMessage());
                FesaPluginUtils.showError(e.getMessage());
            } catch (CoreException e) {
                LOGGER.error(e.getMessage());
                FesaPluginUtils.showError(e.getMessage());
            }
        } else {
            LOGGER.error("FESA class documentation for " + className + " could not be created. ");
        }
    }
}
