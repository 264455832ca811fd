/*
 * Restores a design file from its snapshot. run goes straight to performAction, which treats the
 * selected file as the snapshot and derives the original's path by dropping the snapshot's last
 * extension. It then copies every byte after the first newline over the original and refreshes the
 * parent folder so the workspace sees the change. Errors are logged and shown to the user rather
 * than thrown.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;

/**
 * This class implements restoring design from snapshot
 * 
 * 
 */
public class FesaRestoreDesignAction extends FesaFileBaseAction {
    private static final Logger LOGGER = Logger.getLogger(FesaRestoreDesignAction.class);

    /**
     * The snapshot being restored. performAction sets it from the selected file, and getOrigFile
     * and restoreFile both need it set first.
     */
    IFile backupFile;

    /**
     * @return the backupFile
     */
    public IFile getBackupFile() {
        return this.backupFile;
    }

    /**
     * @param backupFile
     *            the backupFile to set
     */
    public void setBackupFile(IFile backupFile) {
        this.backupFile = backupFile;
    }

    /*
     * (non-Javadoc)
     * 
     * @see cern.fesa.plugin.actions.fileBase.FesaFileBaseAction#performAction()
     */
    public void performAction() {
        FesaConsoleView.getDefault().println("Restoring saved design : " + this.file.getName());

        try {
            this.setBackupFile(this.file);
            this.restoreFile();

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see cern.fesa.plugin.actions.fileBase.FesaFileBaseAction#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // Calls performAction directly, and its own catch reports any failure.
        this.performAction();
    }

    /**
     * @return original file
     */
    public final IFile getOrigFile() {
        // Construct filename

        IPath backupFileFolder = this.backupFile.getParent().getFullPath();
        // Example: /proj/dev.design.bckup gives /proj/dev.design. removeFileExtension drops only
        // the final extension.
        IPath origPath = backupFileFolder.append(this.backupFile.getName()).removeFileExtension();

        return ResourcesPlugin.getWorkspace().getRoot().getFile(origPath);
    }

    /**
     * restores the original design from the snapshot, skipping its first
     * (autosave date) line
     * 
     * @throws Exception
     */
    public void restoreFile() throws Exception {
        IFile origFile = this.getOrigFile();
        boolean dateLineOver = false;

        int c = 0;

        // process files
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(this.backupFile.getLocation().toFile());
            // Opening this stream truncates the original before any byte is copied.
            out = new FileOutputStream(origFile.getLocation().toFile());

            while ((c = in.read()) != -1) {
                if (dateLineOver) {
                    out.write(c);
                }

                // The flag is set after the write, so the first newline itself is dropped as well.
                // A snapshot with no newline leaves the original empty.
                if (c == '\n') {
                    dateLineOver = true;
                }
            }

        } catch (IOException e) {
            // The caller reports the failure.
            LOGGER.error(e);
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }

        // Refreshes the folder so the workspace picks up a file written through java.io rather
        // than the resource API.
        origFile.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);

    }

}
