/*
 * Checked exception of the FESA core. It carries a message key and optional parameters; its message
 * is the text of that key in the bundle given to setBundle, with the parameters filled in. A key
 * that the bundle does not hold (or a raw text) is shown as it is.
 */
package cern.fesa.model;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FesaException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final String FESA_DEFAULT_ERROR = "FESA_DEFAULT_ERROR";

	public static final String FESA_DOCUMENT_CONTAIN_ERRORS = "FESA_DOCUMENT_CONTAIN_ERRORS";

	public static final String FESA_FEC_DIRECTORY_NOT_EXIST = "FESA_FEC_DIRECTORY_NOT_EXIST";

	public static final String FESA_INVALID_CLASS_FOLDER = "FESA_INVALID_CLASS_FOLDER";

	public static final String XML_PARSING_ERROR = "XML_PARSING_ERROR";

	/** Parameter: the version */
	public static final String FESA_VERSION_UNKNOWN = "FESA_VERSION_UNKNOWN";

	/** Parameter: the missing file or resource */
	public static final String FESA_RESOURCE_NOT_FOUND = "FESA_RESOURCE_NOT_FOUND";

	/** Parameter: the expected root element */
	public static final String FESA_DOCUMENT_ROLLBACK = "FESA_DOCUMENT_ROLLBACK";

	/** Parameter: the file */
	public static final String FESA_FILE_NOT_WRITTEN = "FESA_FILE_NOT_WRITTEN";

	private static final String DEFAULT_TEXT = "An error occurred in the FESA core";

	private static ResourceBundle bundle;

	private final String key;

	private final String[] parameters;

	public FesaException() {
		this(FESA_DEFAULT_ERROR, null);
	}

	public FesaException(String key) {
		this(key, null);
	}

	public FesaException(String key, String[] parameters) {
		super(key);
		this.key = key;
		this.parameters = parameters;
	}

	public static void setBundle(ResourceBundle resourceBundle) {
		bundle = resourceBundle;
	}

	@Override
	public String getMessage() {
		String text = null;
		if (bundle != null && key != null) {
			try {
				text = bundle.getString(key);
			} catch (MissingResourceException e) {
				text = null;
			}
		}
		if (text == null) {
			text = FESA_DEFAULT_ERROR.equals(key) ? DEFAULT_TEXT : key;
		}
		if (parameters != null && text != null) {
			text = MessageFormat.format(text, (Object[]) parameters);
		}
		return text;
	}
}
