/*
 * Base of the FESA document models. A model holds one XML document and reads its values from it;
 * setters write back into it. setXmlContent takes a document and checks it against the schema and
 * the validation rules of its FESA version; flushContent takes it without checking.
 */
package cern.fesa.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.raldadex.clx.base.ClxValidationError;
import org.raldadex.clx.builder.ClxBuilderException;
import org.raldadex.clx.builder.ClxDOMHelper;
import org.raldadex.clx.builder.ClxRulesLoader;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.expr.ClxRules;
import org.raldadex.common.XdvErrorLevelSet;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.jaxen.JaxenXPathEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cern.fesa.controllayer.FesaConfigurator;

public abstract class FesaModel {

	private static final Logger LOGGER = Logger.getLogger(FesaModel.class);

	/** Inside a version directory: schemas/<root>.xsd, rules/<root>.xml, convert/<root>.xsl */
	public static final String SCHEMA_DIRECTORY = "schemas";

	private static final String RULES_DIRECTORY = "rules";

	private static final String CONVERT_DIRECTORY = "convert";

	static final String INFORMATION = "information";

	static final String VERSION_PATH = INFORMATION + "/fesa-version";

	private static final XPathEngine XPATH_ENGINE = new JaxenXPathEngine();

	/** Built rule sets by file path */
	private static final Map<String, ClxRules> RULES = new HashMap<String, ClxRules>();

	private Document content;

	private FesaXSDSchema schema;

	/**
	 * Name of the root element of this kind of document; it also names its schema, rules and
	 * conversion files.
	 */
	protected abstract String getRootName();

	public Document getXmlContent() {
		return content;
	}

	/**
	 * Takes the document and checks it. A document of another kind is refused: the model keeps its
	 * previous document and raises FesaRollBackException, or reports an error when it has none.
	 * 
	 * @return the problems found, empty when the document is valid
	 */
	public List<FesaDocumentError> setXmlContent(Document doc) throws FesaException, TransformerException {
		List<FesaDocumentError> errors = new ArrayList<FesaDocumentError>();
		if (doc == null || doc.getDocumentElement() == null) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		Element root = doc.getDocumentElement();
		if (!getRootName().equals(root.getNodeName())) {
			if (content != null) {
				throw new FesaRollBackException(FesaException.FESA_DOCUMENT_ROLLBACK,
						new String[] { getRootName() }, this);
			}
			errors.add(FesaDocumentError.forNode("The root element must be " + getRootName(), root));
			return errors;
		}
		content = doc;
		schema = null;
		resolveSchema();
		String version = getFesaVersion();
		File versionDirectory = FesaConfigurator.getInstance().getVersionDirectory(version);
		if (versionDirectory == null) {
			Element versionElement = getElement(VERSION_PATH, false);
			errors.add(FesaDocumentError.forNode("Unknown FESA version '" + version + "'",
					versionElement != null ? versionElement : root));
			return errors;
		}
		int level = FesaConfigurator.getInstance().getValidationLevel();
		errors.addAll(schema.validate(doc, level));
		if (errors.isEmpty()) {
			checkRules(new File(versionDirectory, RULES_DIRECTORY + File.separator + getRootName() + ".xml"), level,
					errors);
		}
		return errors;
	}

	/**
	 * Takes the document without checking it.
	 */
	public void flushContent(Document doc) throws FesaException, TransformerException {
		content = doc;
		if (schema == null) {
			resolveSchema();
		}
	}

	public String getFesaVersion() {
		return getText(VERSION_PATH);
	}

	/**
	 * Converts the document to the given FESA version, with the conversion stylesheet of that
	 * version when it has one, and writes the version into it.
	 */
	public void setFesaVersion(String version) throws FesaException, TransformerException {
		if (content == null) {
			return;
		}
		if (!version.equals(getFesaVersion())) {
			File versionDirectory = FesaConfigurator.getInstance().getVersionDirectory(version);
			if (versionDirectory == null) {
				throw new FesaException(FesaException.FESA_VERSION_UNKNOWN, new String[] { version });
			}
			File stylesheet = new File(versionDirectory, CONVERT_DIRECTORY + File.separator + getRootName() + ".xsl");
			if (stylesheet.isFile()) {
				LOGGER.debug("Converting with " + stylesheet);
				DOMResult result = new DOMResult();
				TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet)).transform(
						new DOMSource(content), result);
				content = (Document) result.getNode();
			}
		}
		setText(VERSION_PATH, version);
	}

	public FesaXSDSchema getSchema() {
		return schema;
	}

	/**
	 * null makes the schema be taken again from the document's FESA version.
	 */
	public void setSchema(FesaXSDSchema fesaSchema) {
		schema = fesaSchema;
		if (schema == null) {
			resolveSchema();
		}
	}

	/**
	 * The schema file that the document itself names for this kind of document, null when none.
	 */
	File getDocumentSchemaFile() {
		return null;
	}

	private void resolveSchema() {
		File documentSchema = content == null ? null : getDocumentSchemaFile();
		if (documentSchema != null && documentSchema.isFile()) {
			schema = new FesaXSDSchema(documentSchema, false);
			return;
		}
		File versionDirectory = content == null ? null : FesaConfigurator.getInstance().getVersionDirectory(
				getFesaVersion());
		if (versionDirectory != null) {
			schema = new FesaXSDSchema(new File(versionDirectory, SCHEMA_DIRECTORY + File.separator + getRootName()
					+ ".xsd"), true);
		}
	}

	/**
	 * The element at the slash-separated path of child element names below the root element; with
	 * create, missing elements are appended. null when it is missing or there is no document.
	 */
	Element getElement(String path, boolean create) {
		if (content == null || content.getDocumentElement() == null) {
			return null;
		}
		Element element = content.getDocumentElement();
		for (String name : path.split("/")) {
			Element child = getChild(element, name);
			if (child == null) {
				if (!create) {
					return null;
				}
				child = content.createElement(name);
				element.appendChild(child);
			}
			element = child;
		}
		return element;
	}

	static Element getChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
					children.add((Element) n);
				}
			}
		}
		return children;
	}

	/**
	 * The trimmed text of the element at path, null when missing.
	 */
	String getText(String path) {
		Element element = getElement(path, false);
		return element == null ? null : element.getTextContent().trim();
	}

	void setText(String path, String value) {
		Element element = getElement(path, true);
		if (element != null) {
			element.setTextContent(value);
		}
	}

	/**
	 * A copy of the document, for the copy of a model.
	 */
	Document copyContent() {
		return content == null ? null : (Document) content.cloneNode(true);
	}

	void copyFrom(FesaModel model) {
		content = model.copyContent();
		schema = model.schema;
	}

	private void checkRules(File rulesFile, int level, List<FesaDocumentError> errors) throws FesaException {
		if (!rulesFile.isFile()) {
			return;
		}
		ClxRules rules = getRules(rulesFile);
		List<?> found = new ArrayList<Object>();
		synchronized (rules) {
			try {
				rules.executeDeep(new ClxExecutionContext(XPATH_ENGINE, content), found,
						level >= 2 ? XdvErrorLevelSet.ALL : XdvErrorLevelSet.ERROR);
			} catch (XdvValidationException e) {
				LOGGER.error(e.getMessage(), e);
				errors.add(new FesaDocumentError(e.getMessage()));
			}
		}
		for (Iterator<?> i = found.iterator(); i.hasNext();) {
			ClxValidationError error = (ClxValidationError) i.next();
			List<?> nodes = error.getErrorNodes();
			Node node = nodes == null || nodes.isEmpty() ? null : (Node) nodes.get(0);
			errors.add(FesaDocumentError.forNode(error.getMessage(), node));
		}
	}

	private static ClxRules getRules(File rulesFile) throws FesaException {
		synchronized (RULES) {
			String key = rulesFile.getAbsolutePath() + "@" + rulesFile.lastModified();
			ClxRules rules = RULES.get(key);
			if (rules == null) {
				try {
					rules = new ClxRulesLoader(XPATH_ENGINE, ClxDOMHelper.newInstance()).load(rulesFile.toURI()
							.toURL());
				} catch (ClxBuilderException e) {
					LOGGER.error(e.getMessage(), e);
					throw new FesaException(FesaException.XML_PARSING_ERROR);
				} catch (java.net.MalformedURLException e) {
					throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { rulesFile.getPath() });
				}
				RULES.put(key, rules);
			}
			return rules;
		}
	}
}
