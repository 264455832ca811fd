package cern.fesa.plugin.editor;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Status-line indicator of the validity of the document in the active FESA editor.
 */
public class StatusLineItems extends ContributionItem {

	private boolean valid = false;
	private CLabel label = null;

	public StatusLineItems(String id) {
		super(id);
	}

	/**
	 * The status line disposes its controls and fills every item again on a forced update, so a
	 * new label is made each time.
	 */
	@Override
	public void fill(Composite parent) {
		label = new CLabel(parent, SWT.SHADOW_NONE);
		update();
	}

	@Override
	public void update() {
		if (label != null && !label.isDisposed()) {
			String path = valid ? FesaPluginConstants.OK_EDITOR_IMAGE : FesaPluginConstants.ERROR_EDITOR_IMAGE;
			label.setImage(getImage(path));
			label.setText(FesaPluginConfigurator.getMessage(valid ? FesaPluginConstants.DOCUMENT_VALID
					: FesaPluginConstants.DOCUMENT_INVALID));
			label.getParent().layout();
		}
	}

	public void setValid(boolean valid) {
		this.valid = valid;
		update();
	}

	private static Image getImage(String path) {
		ImageRegistry registry = FesaPluginConfigurator.getDefault().getImageRegistry();
		if (registry.get(path) == null) {
			registry.put(path, FesaPluginConfigurator.getImageDescriptor(path));
		}
		return registry.get(path);
	}
}
