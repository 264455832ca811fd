/*
 * Keeps two cached lists of FESA classes for the autocomplete finders: the classes found by
 * scanning the workspace root directory, and the classes the class management returns for the FESA
 * version of the current editor's model. Subclasses call updateClasses before reading the lists,
 * and it rescans only when more than ten seconds have passed since the last scan, so repeated
 * lookups while typing reuse the cache. The getters return read-only views of the same lists,
 * which a later refresh clears and refills in place. It also resolves the current class name from
 * the editor model and maps an attribute node to the element that owns it.
 */
package cern.fesa.plugin.editor.autocomplete.chainOfResponsibility;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.ui.IFileEditorInput;
import org.springframework.util.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Caches the workspace classes and the classes delivered for the editor's FESA version, refreshed
 * at most once every MILLIS_UPDATE_CLASSES milliseconds.
 */
public abstract class ClassAbstractFinder extends NodeValuesFinder {
	private static final Logger LOGGER = Logger
			.getLogger(ClassAbstractFinder.class);

	// 10s between two scans of the workspace
	private static final long MILLIS_UPDATE_CLASSES = 10000;
	/**
	 * Filled from FesaUtils.getClassesInWorkspace and emptied at the start of every rescan.
	 */
	private final List<FesaClass> classesInProject = new ArrayList<FesaClass>();
	private final List<FesaClass> classesDelivered = new ArrayList<FesaClass>();
	/**
	 * Starts at 0, so the first updateClasses call always scans.
	 */
	private long timeStamp;

	protected void updateClasses() {
		// Example: after a scan that ended at t=1000 ms, a call at t=9000 gives 8000, which is not
		// above 10000, so the cache is kept; a call at t=12000 gives 11000 and triggers a rescan.
		if (System.currentTimeMillis() - timeStamp > MILLIS_UPDATE_CLASSES) {
			updateClassesInWorkspace();
			// Set after the scan, so the interval counts from the end of the scan. It is also set
			// when the scan failed, because updateClassesInWorkspace catches its own exceptions,
			// so a failed scan is not retried for another ten seconds.
			timeStamp = System.currentTimeMillis();
		}
	}

	/**
	 * Updates the {@link #classesInProject} and {@link #classesDelivered}.
	 */
	private void updateClassesInWorkspace() {
		FesaPluginConfigurator plugin = FesaPluginConfigurator.getDefault();
		FesaEditor currentFesaEditor = plugin.getCurrentFesaEditor();
		// The cast requires the active editor's input to be file-based, because the workspace root
		// is reached through that file.
		IFileEditorInput input = (IFileEditorInput) currentFesaEditor
				.getEditorInput();
		IWorkspaceRoot root = input.getFile().getWorkspace().getRoot();
		// Both lists are cleared before the refill, so after a failure they are empty or hold only
		// the workspace classes.
		classesInProject.clear();
		classesDelivered.clear();
		try {
			this.classesInProject.addAll(FesaUtils.getClassesInWorkspace(root
					.getLocation().toFile()));
			IFesaClassManagement classManagement = plugin.getFesaConfigurator()
					.getClassManagement();
			String fesaVersion = currentFesaEditor.getTmpFesaModel()
					.getFesaVersion();
			@SuppressWarnings("deprecation")
			List<FesaClass> list = classManagement.getFesaClasses(fesaVersion);
			// A null result from class management leaves the delivered list empty.
			if (list != null) {
				this.classesDelivered.addAll(list);
			}
		} catch (Exception e) {
			// Errors are logged and shown to the user instead of being thrown, so callers go on
			// with whatever the lists hold.
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showMessage(e.getMessage());
		}
	}

	protected List<FesaClass> getClassesInProject() {
		return Collections.unmodifiableList(classesInProject);
	}

	protected List<FesaClass> getDeliveredClasses() {
		return Collections.unmodifiableList(classesDelivered);
	}

	/**
	 * Returns the name of the current FESA class.
	 * 
	 * @return - the current class name
	 */
	protected String getCurrentFesaClassName() {
		FesaModel model = FesaPluginConfigurator.getDefault()
				.getCurrentFesaEditor().getTmpFesaModel();
		// Stays empty when the editor model is not a FesaClass.
		String currentClassName = "";
		if (model instanceof FesaClass) {
			FesaClass fesaClass = (FesaClass) model;
			currentClassName = fesaClass.getName();
		}
		return currentClassName;
	}

	/**
	 * An Attr maps to its owner element and an Element maps to itself. Any other node type, such
	 * as a text node, throws IllegalArgumentException naming the type, and a null node fails the
	 * Spring assertion.
	 */
	protected Element getElement(Node aNode) {
		Assert.notNull(aNode, "The given node cannot be null");

		final Element element;
		if (aNode instanceof Attr) {
			element = ((Attr) aNode).getOwnerElement();
		} else if (aNode instanceof Element) {
			element = (Element) aNode;
		} else {
			throw new IllegalArgumentException("Unsupported Node type: "
					+ aNode.getNodeType());
		}
		return element;
	}

}
