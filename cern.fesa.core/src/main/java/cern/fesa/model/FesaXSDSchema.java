/*
 * The XML schema a document is checked against: one XSD file of a FESA version, or the schema of a
 * FEC that its instance files name. The compiled schema of a FESA version is kept per file and shared.
 */
package cern.fesa.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FesaXSDSchema {

	private static final Logger LOGGER = Logger.getLogger(FesaXSDSchema.class);

	private static final String CURRENT_NODE_PROPERTY = "http://apache.org/xml/properties/dom/current-element-node";

	/** Compiled schemas by file path */
	private static final Map<String, Schema> SCHEMAS = new HashMap<String, Schema>();

	private final File file;

	/** false for a schema that includes files which may change without it (a FEC's schema) */
	private final boolean shared;

	FesaXSDSchema(File file, boolean shared) {
		this.file = file;
		this.shared = shared;
	}

	/**
	 * The problems of document against this schema: errors, and at validation level 2 also warnings.
	 */
	List<FesaDocumentError> validate(Document document, final int level) throws FesaException {
		final List<FesaDocumentError> errors = new ArrayList<FesaDocumentError>();
		final Validator validator = getSchema().newValidator();
		validator.setErrorHandler(new ErrorHandler() {

			private void add(SAXParseException e) {
				Node node = null;
				try {
					node = (Node) validator.getProperty(CURRENT_NODE_PROPERTY);
				} catch (SAXException e1) {
					LOGGER.debug(e1.getMessage());
				}
				errors.add(FesaDocumentError.forNode(e.getMessage(), node));
			}

			public void warning(SAXParseException e) {
				if (level >= 2) {
					add(e);
				}
			}

			public void error(SAXParseException e) {
				add(e);
			}

			public void fatalError(SAXParseException e) {
				add(e);
			}
		});
		try {
			validator.validate(new DOMSource(document));
		} catch (SAXException e) {
			// already reported to the handler
			LOGGER.debug(e.getMessage());
		} catch (IOException e) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { e.getMessage() });
		}
		return errors;
	}

	private Schema getSchema() throws FesaException {
		synchronized (SCHEMAS) {
			String key = file.getAbsolutePath() + "@" + file.lastModified();
			Schema schema = shared ? SCHEMAS.get(key) : null;
			if (schema == null) {
				if (!file.isFile()) {
					throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { file.getPath() });
				}
				try {
					schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(file);
				} catch (SAXException e) {
					LOGGER.error(e.getMessage(), e);
					throw new FesaException(FesaException.XML_PARSING_ERROR);
				}
				if (shared) {
					SCHEMAS.put(key, schema);
				}
			}
			return schema;
		}
	}
}
