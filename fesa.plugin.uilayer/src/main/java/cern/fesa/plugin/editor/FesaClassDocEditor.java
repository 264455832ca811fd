package cern.fesa.plugin.editor;

import cern.fesa.model.FesaClassDoc;

/**
 * Editor of the documentation XML of a FESA class. The generate-documentation action opens it on
 * the file it has just written and hands it the documentation model.
 */
public class FesaClassDocEditor extends FesaEditor {

	public static String ID = "cern.fesa.plugin.editors.fesaClassDocEditor";

	/**
	 * Default constructor for FESA class documentation editor
	 */
	public FesaClassDocEditor() {
		super();
		tmpFesaModel = new FesaClassDoc();
		id = ID;
	}
}
