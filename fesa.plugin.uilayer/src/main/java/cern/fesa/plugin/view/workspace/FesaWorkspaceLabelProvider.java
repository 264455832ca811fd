/*
 * Supplies the icon and label for each element of the workspace tree. Projects get an icon chosen
 * by project type and files get one chosen by extension, while labels come from the project folder
 * or the file name. Each image is created once per descriptor and kept in a map, so later calls
 * reuse it until dispose releases them all. Any element that is neither a FesaProject nor a
 * FesaFile makes both getImage and getText throw a RuntimeException.
 */
package cern.fesa.plugin.view.workspace;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.view.workspace.model.FesaFile;
import cern.fesa.plugin.view.workspace.model.FesaProject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class FesaWorkspaceLabelProvider extends LabelProvider {

    /**
     * Maps each ImageDescriptor to the Image created from it. The provider owns these images:
     * dispose releases them and empties the map, so images handed out earlier must not be used
     * after that.
     */
    private Map imageCache = new HashMap(2);

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
     */
    public Image getImage(Object element) {
        // If the configurator yields no descriptor, the null check after the branches skips
        // caching and getImage returns null.
        ImageDescriptor descriptor = null;
        if (element instanceof FesaProject) {
            FesaProject project = (FesaProject) element;
            // Only the class and deploy nature ids get their own icons; any other project type
            // falls through to the generic folder icon.
            if (project.getProjectType().equals(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/classproject.png");
            } else if (project.getProjectType().equals(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)) {
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/deployproject.png");
            } else {
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/fldr_obj.gif");
            }
        } else if (element instanceof FesaFile) {
            FesaFile fesaFile = (FesaFile) element;
            // Extensions are compared in order and the first match wins; "cpp" and "h" get the C
            // source and header icons.
            if (fesaFile.extension().equals("cpp")) {
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/c_file_obj.gif");
            } else if (fesaFile.extension().equals("h")) {
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/h_file_obj.gif");
            } else if( fesaFile.extension().equals("specific")||fesaFile.extension().equals("") ){
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/configuration.png");
            }else if( fesaFile.extension().equals("design")) {
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/designeditor.png");
            }else if( fesaFile.extension().equals("deploy") ){
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/deployuniteditor.png");
            }
             else {
                // Any extension not matched above, for example "xml", also gets the design editor
                // icon.
                descriptor = FesaPluginConfigurator.getImageDescriptor("icons/designeditor.png");
            }
        } else {
            throw unknownElement(element);
        }

        // The first request for a descriptor creates an Image and stores it; later requests that
        // find it in the map return that same Image instead of allocating another one.
        Image image = (Image) imageCache.get(descriptor);
        if (image == null && descriptor != null) {
            image = descriptor.createImage();
            imageCache.put(descriptor, image);
        }
        return image;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
     */
    public String getText(Object element) {
        if (element instanceof FesaProject) {
            // A project whose folder is null gets an empty label, so the viewer never receives
            // null text.
            if (((FesaProject) element).getFolder() != null) {
                return ((FesaProject) element).getFolder();
            }
            return "";
        }
        if (element instanceof FesaFile) {
            return ((FesaFile) element).fileName();
        }
        throw unknownElement(element);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
     */
    public void dispose() {
        // SWT images hold native resources that are not freed by garbage collection, so each
        // cached image is disposed explicitly. The map is then cleared, and a later getImage call
        // starts a fresh cache.
        for (Iterator i = imageCache.values().iterator(); i.hasNext();) {
            ((Image) i.next()).dispose();
        }
        imageCache.clear();
    }

    /**
     * Gets the runtime exception to throw if an unknown element is encountered
     * 
     * @param element
     *            the given element
     * @return the runtime exception to throw
     */
    protected RuntimeException unknownElement(Object element) {
        // A null element also ends up here, and the getClass call then throws NullPointerException
        // instead of this exception.
        return new RuntimeException("Unknown type of element in tree of type " + element.getClass().getName());
    }



}
