/*
 * An editor action whose own step only resets the active shell's cursor to the default pointer;
 * all other behaviour comes from FesaBaseEditorAction.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.plugin.core.FesaPluginException;

import org.eclipse.swt.widgets.Display;

/**
 * 
 * Validate action for fesa editors.
 * 
 */
public class FesaValidateAction extends FesaBaseEditorAction {

	public FesaValidateAction() {
	}

	@Override
	protected void performAction() throws FesaPluginException {
		Display.getDefault().getActiveShell().setCursor(null);
	}

}
