/*
 * Model of the documentation XML of a class, which names the design class it documents.
 */
package cern.fesa.model;

public class FesaClassDoc extends FesaModel {

	private static final String ROOT = "class-doc";

	private static final String NAME_PATH = INFORMATION + "/class-name";

	public FesaClassDoc() {
	}

	@Override
	protected String getRootName() {
		return ROOT;
	}

	public void setDesignClassName(String name) throws FesaException {
		if (getXmlContent() == null) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		setText(NAME_PATH, name);
	}

	public String getDesignClassName() throws FesaException {
		return getText(NAME_PATH);
	}
}
