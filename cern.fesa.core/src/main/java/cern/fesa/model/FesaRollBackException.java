/*
 * Raised when a document cannot be taken into a model; the model keeps its previous document,
 * which the caller writes back.
 */
package cern.fesa.model;

public class FesaRollBackException extends FesaException {

	private static final long serialVersionUID = 1L;

	private final FesaModel fesaDocument;

	public FesaRollBackException(String key, String[] parameters, FesaModel previousDocument) {
		super(key, parameters);
		this.fesaDocument = previousDocument;
	}

	public FesaModel getFesaDocument() {
		return fesaDocument;
	}
}
