/*
 * Marker view whose content comes from the marker-support generator whose id is passed to the
 * superclass.
 */
package cern.fesa.plugin.view;

import org.eclipse.ui.views.markers.MarkerSupportView;

public class FesaProblemsView extends MarkerSupportView {

    public static String ID = "cern.fesa.plugin.views.problemsView";
    
	public FesaProblemsView() {
        super("cern.fesa.plugin.markers.FesaMakerSupport");
    }
	
}
