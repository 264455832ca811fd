/*
 * Eclipse internal web browser view that opens a document at a named anchor; any failure is logged
 * and the user is shown a generic error.
 */
package cern.fesa.plugin.view;

import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.ui.internal.browser.WebBrowserView;

/*
 * A browser view to show FESA documents.
 */

public class FesaBrowserView extends WebBrowserView {
    
    public static String ID = "cern.fesa.plugin.views.browserView";
    private static final Logger LOGGER= Logger.getLogger(FesaBrowserView.class);
    
    public FesaBrowserView() {
        super();
    }
        
    /**
     * 
     * @param file location of the document
     *             to be shown in the browser
     * @param tag the anchor within the document
     *             to jump to
     */
    public void showTag(String file, String tag) {
        try{
            // For file "doc.html" and tag "x" the URL becomes "doc.html#x".
            this.setURL(file + "#" + tag);
        }catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            // The user sees only the default FesaException message; the cause and its stack trace
            // go to the log.
            FesaPluginUtils.showError(new FesaException().getMessage());
        }
    }
    
    public void refresh(){
        viewer.refresh();
    }
}
