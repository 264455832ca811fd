package cern.fesa.plugin.actions.fileBase;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * This class implements automatic design save
 * 
 * 
 */
public class FesaSaveAction {
    protected IEditorPart editorPart = null;

    private static final Logger LOGGER = Logger.getLogger(FesaSaveAction.class);

    /**
     * @return original file if current editor has any
     */
    public final IFile getOriginalFile() {
        // Throws if no FESA editor is open or its input is not a workspace file.
        return ((FileEditorInput) FesaPluginConfigurator.getDefault().getCurrentFesaEditor().getEditorInput()).getFile();
    }

    /**
     * @return contents of current editor
     */
    public static final String getUnsavedContents() {
        return FesaPluginConfigurator.getDefault().getCurrentFesaEditor().getText();
    }

    /**
     * @return backupfile
     */
    public final IFile getBackupFile() {
        // Construct filename
        IFile origFile = this.getOriginalFile();

        IPath origFileFolder = origFile.getParent().getFullPath();
        // The snapshot sits beside the design with ".bckup" appended, e.g. "a.xml" becomes
        // "a.xml.bckup".
        IPath snapshotPath = origFileFolder.append(origFile.getName() + ".bckup");
        return ResourcesPlugin.getWorkspace().getRoot().getFile(snapshotPath);
    }

    /**
     * it creates snapshot of current design
     * 
     * @throws Exception
     */
    public void saveFile() throws Exception {
        IFile origFile = this.getOriginalFile();

        // get backupfile
        IFile backupFile = this.getBackupFile();

        // Add note about Autosave
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy H:m:s");
        // This header is exactly one line ending in a newline, which the restore step skips.
        String autoSaveDate = "<!-- Autosave at " + format.format(new Date()) + " -->\n";
        FesaConsoleView.getDefault().println("Autosave of " + origFile.getName() + " at " + format.format(new Date()));

        // writes first editor contents to other file
        String tempBuffer = FesaSaveAction.getUnsavedContents();

        // process files
        OutputStream out = null;
        try {
            out = new FileOutputStream(backupFile.getLocation().toFile());

            // first write autosave comment to file
            for (int i = 0; i < autoSaveDate.length(); i++) {
                // Each char is written as one byte: the comment is plain ASCII.
                out.write(autoSaveDate.charAt(i));
            }

            // The editor text is saved even if unsaved, so the snapshot may differ from the file
            // on disk. It is written in the design's encoding, which the restore copies back.
            out.write(tempBuffer.getBytes(origFile.getCharset()));
        } catch (IOException e) {
            LOGGER.error(e);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        // Refreshing the parent lets the workspace see the newly written snapshot.
        origFile.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
    }
}
