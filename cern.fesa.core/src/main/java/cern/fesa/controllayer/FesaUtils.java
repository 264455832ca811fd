/*
 * Helpers of the FESA core: XML reading (with XInclude; elements carry their line number) and
 * writing, template parameters, the folders of class and deploy-unit projects and of FECs, element
 * paths, the scheduling views of classes and the resources of a FESA version.
 */
package cern.fesa.controllayer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.model.FesaModel;

public class FesaUtils {

	private static final Logger LOGGER = Logger.getLogger(FesaUtils.class);

	private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");

	/** Elements of a class scheduling view */
	static final String NOTIFICATION = "notification";

	static final String SCHEDULING_UNIT = "scheduling-unit";

	/** Written into a FEC folder for the navigator */
	static final String NAVIGATOR_FILE = "navigator.xml";

	private FesaUtils() {
	}

	public static Document extractDOM(File file) throws FesaException, SAXException, IOException {
		if (file == null || !file.isFile()) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { String.valueOf(file) });
		}
		return parse(new InputSource(file.toURI().toString()));
	}

	/**
	 * Parses text; path is the file it comes from, against which includes are resolved.
	 */
	public static Document extractDOM(String xml, String path) throws FesaException {
		InputSource source = new InputSource(new StringReader(xml));
		source.setSystemId(new File(path).toURI().toString());
		try {
			return parse(source);
		} catch (SAXParseException e) {
			throw new FesaException("Line " + e.getLineNumber() + ": " + e.getMessage());
		} catch (SAXException e) {
			throw new FesaException(e.getMessage());
		} catch (IOException e) {
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * Namespace-aware and XInclude-aware; each element carries its line as user data
	 * FesaDocumentError.LINE_NUMBER_KEY.
	 */
	private static Document parse(InputSource source) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setXIncludeAware(true);
			SAXParser parser = factory.newSAXParser();
			DOMHandler handler = new DOMHandler(createNewDocument());
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			parser.parse(source, handler);
			handler.document.setDocumentURI(source.getSystemId());
			return handler.document;
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Builds a DOM from SAX events.
	 */
	private static class DOMHandler extends DefaultHandler implements LexicalHandler {

		private final Document document;

		private Node current;

		private Locator locator;

		private final List<String[]> prefixes = new ArrayList<String[]>();

		private boolean inCDATA;

		private boolean inDTD;

		DOMHandler(Document document) {
			this.document = document;
			this.current = document;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
			prefixes.add(new String[] { prefix, uri });
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Element element = document.createElementNS(uri.length() == 0 ? null : uri, qName);
			for (String[] prefix : prefixes) {
				element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix[0].length() == 0 ? "xmlns"
						: "xmlns:" + prefix[0], prefix[1]);
			}
			prefixes.clear();
			for (int i = 0; i < attributes.getLength(); i++) {
				String attributeUri = attributes.getURI(i);
				element.setAttributeNS(attributeUri.length() == 0 ? null : attributeUri, attributes.getQName(i),
						attributes.getValue(i));
			}
			if (locator != null) {
				element.setUserData(FesaDocumentError.LINE_NUMBER_KEY, Integer.valueOf(locator.getLineNumber()), null);
			}
			current.appendChild(element);
			current = element;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			current = current.getParentNode();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			String data = new String(ch, start, length);
			Node last = current.getLastChild();
			if (inCDATA && last instanceof CDATASection) {
				((CDATASection) last).appendData(data);
			} else if (last instanceof Text && !(last instanceof CDATASection)) {
				((Text) last).appendData(data);
			} else if (current != document) {
				current.appendChild(document.createTextNode(data));
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		@Override
		public void processingInstruction(String target, String data) {
			current.appendChild(document.createProcessingInstruction(target, data));
		}

		public void comment(char[] ch, int start, int length) {
			if (!inDTD) {
				current.appendChild(document.createComment(new String(ch, start, length)));
			}
		}

		public void startCDATA() {
			inCDATA = true;
			current.appendChild(document.createCDATASection(""));
		}

		public void endCDATA() {
			inCDATA = false;
		}

		public void startDTD(String name, String publicId, String systemId) {
			inDTD = true;
		}

		public void endDTD() {
			inDTD = false;
		}

		public void startEntity(String name) {
		}

		public void endEntity(String name) {
		}
	}

	/**
	 * Loads the class design of a class project folder (<dir>/src/<dir>.design).
	 */
	public static FesaClass getClass(File projectDirectory) throws FesaException {
		File design = findDesign(projectDirectory);
		if (design == null) {
			throw new FesaException(FesaException.FESA_INVALID_CLASS_FOLDER);
		}
		return load(new FesaClass(), design);
	}

	/**
	 * Loads the document of the file into the model, without checking it.
	 */
	private static <T extends FesaModel> T load(T model, File file) throws FesaException {
		try {
			model.flushContent(extractDOM(file));
		} catch (SAXException e) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		} catch (IOException e) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		} catch (TransformerException e) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		return model;
	}

	/**
	 * <dir>/src/<dir>.design, or else the first design in <dir>/src; null if none.
	 */
	private static File findDesign(File projectDirectory) {
		File src = new File(projectDirectory, FesaConstants.FESA_SRC_DIRECTORY);
		File design = new File(src, projectDirectory.getName() + FesaConstants.CLASS_EXTENSION);
		if (design.isFile()) {
			return design;
		}
		File[] designs = src.listFiles(new FileFilter() {

			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(FesaConstants.CLASS_EXTENSION);
			}
		});
		if (designs == null || designs.length == 0) {
			return null;
		}
		Arrays.sort(designs);
		return designs[0];
	}

	/**
	 * The folder of the design and deploy files of a project: <project>/src.
	 */
	public static File getDesignDirectory(File projectDirectory) throws FesaException {
		if (projectDirectory == null) {
			throw new FesaException(FesaException.FESA_INVALID_CLASS_FOLDER);
		}
		return new File(projectDirectory, FesaConstants.FESA_SRC_DIRECTORY);
	}

	/**
	 * The class project folder (the one holding src/<name>.design) that file is in or is.
	 */
	public static File getClassDirectory(File file) throws FesaException {
		for (File directory = file == null ? null : file.getAbsoluteFile(); directory != null; directory = directory
				.getParentFile()) {
			if (directory.isDirectory() && findDesign(directory) != null) {
				return directory;
			}
		}
		throw new FesaException(FesaException.FESA_INVALID_CLASS_FOLDER);
	}

	/**
	 * The documentation folder of a class project folder.
	 */
	public static File getDocDirectory(File classDirectory, String className) throws FesaException {
		if (classDirectory == null) {
			throw new FesaException(FesaException.FESA_INVALID_CLASS_FOLDER);
		}
		return new File(classDirectory, FesaConstants.FESA_DOC_DIRECTORY);
	}

	/**
	 * The source folder <base>/<class name>/src of a class, null when it does not exist.
	 */
	public static File getSourceDirectory(File baseDirectory, FesaClass fesaClass) throws FesaException {
		if (baseDirectory == null || fesaClass == null || fesaClass.getName() == null) {
			throw new FesaException(FesaException.FESA_INVALID_CLASS_FOLDER);
		}
		File src = new File(new File(baseDirectory, fesaClass.getName()), FesaConstants.FESA_SRC_DIRECTORY);
		return src.isDirectory() ? src : null;
	}

	/**
	 * The folder holding the FECs of a deploy unit, from its deploy file (<DU>/src/<DU>.deploy) or
	 * its project folder: <DU>/src/test.
	 */
	public static File getTestDirectory(File deployUnit) throws FesaException {
		if (deployUnit == null) {
			throw new FesaException(FesaException.FESA_FEC_DIRECTORY_NOT_EXIST);
		}
		File src = deployUnit.isDirectory() ? new File(deployUnit, FesaConstants.FESA_SRC_DIRECTORY) : deployUnit
				.getAbsoluteFile().getParentFile();
		return new File(src, FesaConstants.FESA_TEST_DIRECTORY);
	}

	/**
	 * The FEC folders in a test folder, by name; empty when there are none.
	 */
	public static File[] getFECDirectories(File testDirectory) throws FesaException {
		if (testDirectory == null) {
			throw new FesaException(FesaException.FESA_FEC_DIRECTORY_NOT_EXIST);
		}
		File[] fecs = testDirectory.listFiles(new FileFilter() {

			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (fecs == null) {
			return new File[0];
		}
		Arrays.sort(fecs);
		return fecs;
	}

	/**
	 * The names of the FECs of the deploy unit whose deploy file is given.
	 */
	public static String[] getFECNames(File deployUnitFile, String deployUnitName) throws FesaException {
		File[] fecs = getFECDirectories(getTestDirectory(deployUnitFile));
		String[] names = new String[fecs.length];
		for (int i = 0; i < fecs.length; i++) {
			names[i] = fecs[i].getName();
		}
		LOGGER.debug("FECs of " + deployUnitName + ": " + Arrays.toString(names));
		return names;
	}

	/**
	 * Loads the instance file of a FEC: its latest *.instance file.
	 */
	public static FesaInstantiationClass getInstanceFromFEC(File fec) throws FesaException {
		File[] files = fec == null ? null : fec.listFiles(new FileFilter() {

			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(FesaConstants.INSTANTIATE_EXTENSION);
			}
		});
		if (files == null || files.length == 0) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { fec + File.separator
					+ "*" + FesaConstants.INSTANTIATE_EXTENSION });
		}
		File latest = files[0];
		for (File file : files) {
			if (file.lastModified() > latest.lastModified()
					|| (file.lastModified() == latest.lastModified() && file.getName().compareTo(latest.getName()) < 0)) {
				latest = file;
			}
		}
		return load(new FesaInstantiationClass(), latest);
	}

	/**
	 * The timing network the instance of the FEC names, null if none.
	 */
	public static String getTimingNetwork(File fec) throws FesaException {
		NodeList networks = getInstanceFromFEC(fec).getXmlContent().getElementsByTagName("timing-network");
		if (networks.getLength() == 0 || networks.item(0).getTextContent().trim().length() == 0) {
			return null;
		}
		return networks.item(0).getTextContent().trim();
	}

	/**
	 * Writes the navigator file of a FEC: the server, the timing network and, per class, its
	 * version and the devices of the instance.
	 */
	public static File createNavigatorFile(File fec, FesaClass[] classes, FesaInstantiationClass instance,
			String serverName, String timingNetwork) throws FesaException {
		File file = new File(fec, NAVIGATOR_FILE);
		FesaConfigurator configurator = FesaConfigurator.getInstance();
		try {
			Document navigator = createNewDocument();
			Element root = navigator.createElement("navigator");
			navigator.appendChild(root);
			root.setAttribute("server", serverName == null ? "" : serverName);
			root.setAttribute("timing-network", timingNetwork == null ? "" : timingNetwork);
			root.setAttribute("fesa-version", instance.getFesaVersion());
			for (FesaClass fesaClass : classes) {
				Element classElement = navigator.createElement("class");
				classElement.setAttribute("name", fesaClass.getName());
				classElement.setAttribute("version", fesaClass.getVersion() == null ? "" : fesaClass.getVersion());
				root.appendChild(classElement);
				NodeList devices = (NodeList) javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(
						"/" + configurator.getFesaInstanceXpath() + "/" + fesaClass.getName() + "/"
								+ configurator.getFesaInstance(), instance.getXmlContent(),
						javax.xml.xpath.XPathConstants.NODESET);
				for (int i = 0; i < devices.getLength(); i++) {
					Element device = navigator.createElement("device");
					device.setAttribute("name", ((Element) devices.item(i)).getAttribute(configurator
							.getFesaNameAttribute()));
					classElement.appendChild(device);
				}
			}
			writeXMLDocument(navigator, file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(FesaException.FESA_FILE_NOT_WRITTEN, new String[] { file.getPath() });
		}
		return file;
	}

	/**
	 * The path of file relative to directory, with / between its names (../ to go up); the absolute
	 * path when they have no folder in common.
	 */
	static String getRelativePath(File directory, File file) {
		String[] from = directory.getAbsoluteFile().toURI().normalize().getPath().split("/");
		String[] to = file.getAbsoluteFile().toURI().normalize().getPath().split("/");
		int common = 0;
		while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		if (common <= 1) {
			return file.getAbsolutePath();
		}
		StringBuilder path = new StringBuilder();
		for (int i = common; i < from.length; i++) {
			path.append("../");
		}
		for (int i = common; i < to.length; i++) {
			path.append(to[i]).append(i < to.length - 1 ? "/" : "");
		}
		return path.toString();
	}

	/**
	 * Replaces each ${name} of the template by the value of name; placeholders without a value
	 * stay as they are.
	 */
	public static String replaceParameters(String template, Map<String, String> parameters) {
		if (template == null) {
			return null;
		}
		Matcher matcher = PARAMETER.matcher(template);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = parameters.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Writes the document into file (created with its folders, or overwritten).
	 */
	public static void writeXMLDocument(Document document, File file) throws IOException, TransformerException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			newTransformer().transform(new DOMSource(document), new StreamResult(out));
		} finally {
			out.close();
		}
	}

	public static void writeXMLDocument(Document document, Writer writer) throws IOException, TransformerException {
		newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		writer.flush();
	}

	private static Transformer newTransformer() throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		return transformer;
	}

	public static Document createNewDocument() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().newDocument();
	}

	/**
	 * The path of a node by element names from the root, e.g. /class-design/information; an
	 * attribute ends with /@name.
	 */
	public static String getPath(Node node) {
		if (node instanceof Attr) {
			return getPath(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
		}
		StringBuilder path = new StringBuilder();
		for (Node n = node; n instanceof Element; n = n.getParentNode()) {
			path.insert(0, "/" + n.getNodeName());
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	/**
	 * An XPath selecting the element in any copy of its document: element names from the root, each
	 * with its name attribute when it has one, otherwise with its position among same-named
	 * siblings when there are several.
	 */
	public static String getPathElementsAndAttributes(Node node) {
		if (node instanceof Attr) {
			node = ((Attr) node).getOwnerElement();
		}
		StringBuilder path = new StringBuilder();
		for (Node n = node; n instanceof Element; n = n.getParentNode()) {
			Element element = (Element) n;
			String step = "/" + element.getNodeName();
			if (element.hasAttribute("name")) {
				String name = element.getAttribute("name");
				String quote = name.indexOf('\'') < 0 ? "'" : "\"";
				step += "[@name=" + quote + name + quote + "]";
			} else {
				int position = 0;
				int count = 0;
				for (Node s = n.getParentNode().getFirstChild(); s != null; s = s.getNextSibling()) {
					if (s instanceof Element && s.getNodeName().equals(element.getNodeName())) {
						count++;
						if (s == n) {
							position = count;
						}
					}
				}
				if (count > 1) {
					step += "[" + position + "]";
				}
			}
			path.insert(0, step);
		}
		return path.toString();
	}

	/**
	 * The classes of the workspace: those of its class project folders.
	 */
	public static List<FesaClass> getClassesInWorkspace(File workspace) throws FesaException {
		List<FesaClass> classes = new ArrayList<FesaClass>();
		File[] projects = workspace == null ? null : workspace.listFiles();
		if (projects == null) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { String.valueOf(workspace) });
		}
		Arrays.sort(projects);
		for (File project : projects) {
			if (project.isDirectory() && findDesign(project) != null) {
				try {
					classes.add(getClass(project));
				} catch (FesaException e) {
					LOGGER.warn(project + ": " + e.getMessage());
				}
			}
		}
		return classes;
	}

	/**
	 * The notifications of a class scheduling view file; empty when the file does not exist.
	 */
	public static List<Element> getNotifications(String schedulingView) throws IOException, SAXException {
		return getViewElements(schedulingView, NOTIFICATION);
	}

	/**
	 * The scheduling units of a class scheduling view file; empty when the file does not exist.
	 */
	public static List<Element> getSchedulingUnits(String schedulingView) throws IOException, SAXException {
		return getViewElements(schedulingView, SCHEDULING_UNIT);
	}

	private static List<Element> getViewElements(String schedulingView, String name) throws IOException,
			SAXException {
		List<Element> elements = new ArrayList<Element>();
		File file = new File(schedulingView);
		if (!file.isFile()) {
			LOGGER.debug("No scheduling view " + file);
			return elements;
		}
		NodeList list = parse(new InputSource(file.toURI().toString())).getElementsByTagName(name);
		for (int i = 0; i < list.getLength(); i++) {
			elements.add((Element) list.item(i));
		}
		return elements;
	}

	/**
	 * The URL of a resource of a FESA version, from the first resource folder holding it; null
	 * when none does.
	 */
	public static URL getModelResourceURL(String resource, String fesaVersion) throws FesaException {
		if (fesaVersion == null || fesaVersion.length() == 0) {
			throw new FesaException(FesaException.FESA_VERSION_UNKNOWN, new String[] { String.valueOf(fesaVersion) });
		}
		for (File directory : FesaConfigurator.getInstance().getResourceDirectories()) {
			File file = new File(new File(directory, fesaVersion), resource);
			if (file.isFile()) {
				try {
					return file.toURI().toURL();
				} catch (MalformedURLException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		return null;
	}
}
