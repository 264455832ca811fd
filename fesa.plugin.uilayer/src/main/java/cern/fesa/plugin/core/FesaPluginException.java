package cern.fesa.plugin.core;

import cern.fesa.model.FesaException;

/**
 * Exception raised by the plug-in's own checks (validation and wizard input). The key is resolved
 * through the fesaExceptions bundle set on FesaException, like every other FESA exception.
 */
public class FesaPluginException extends FesaException {

	private static final long serialVersionUID = 1L;

	public static String FESA_NOT_VALID_FESA_PROJECT = "FESA_NOT_VALID_FESA_PROJECT";
	public static String FESA_DOCUMENT_CANNOT_BE_READ = "FESA_DOCUMENT_CANNOT_BE_READ";
	public static String FESA_CLASS_NAME_LENGTH_INCORRECT = "FESA_CLASS_NAME_LENGTH_INCORRECT";
	public static String FESA_CLASS_NAME_INCORRECT = "FESA_CLASS_NAME_INCORRECT";
	public static String FESA_DEPLOYUNIT_NAME_INCORRECT = "FESA_DEPLOYUNIT_NAME_INCORRECT";
	public static String FESA_VERSION_NOT_SPECIFIED = "FESA_VERSION_NOT_SPECIFIED";

	/**
	 * @param key
	 *            message key of the fesaExceptions bundle
	 */
	public FesaPluginException(String key) {
		super(key);
	}
}
