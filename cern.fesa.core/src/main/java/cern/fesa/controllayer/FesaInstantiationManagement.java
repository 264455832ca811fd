/*
 * Service for FECs and their instance files, and the instantiation schemas. The instantiation
 * schema of a class (made by code/class-instance-schema.xsl of its FESA version) describes the
 * element of the class in instance files; that of a FEC of a deploy unit
 * (<DU>/generated/xml/<fec>_instance.xsd, code/deploy-unit-instance-schema.xsl) includes those of
 * the deployed classes and describes the instance files of the FEC, which refer to it. A FEC is a
 * folder <DU>/src/test/<fec> holding its instance files; the latest one gives the FEC's server and
 * timing network. Instances are made by code/instance.xsl.
 */
package cern.fesa.controllayer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;

public class FesaInstantiationManagement implements IFesaInstantiationManagement {

	private static final Logger LOGGER = Logger.getLogger(FesaInstantiationManagement.class);

	private static final String CLASS_SCHEMA_STYLESHEET = "code/class-instance-schema.xsl";

	private static final String DEPLOY_UNIT_SCHEMA_STYLESHEET = "code/deploy-unit-instance-schema.xsl";

	private static final String INSTANCE_STYLESHEET = "code/instance.xsl";

	private static final String CLIENT_NOTIFICATIONS = "client-notifications";

	private static final String TIMING_NETWORK = "timing-network";

	/**
	 * Makes <test>/<fec> with its first instance file (named by FESA_INSTANCE_EXAMPLE_NAME for the
	 * deploy unit), after writing the instantiation schemas of the deploy unit's FECs.
	 */
	public File createFecStructure(String fecName, File testDirectory, FesaDeployUnit deployUnit)
			throws FesaException {
		File fec = new File(testDirectory, fecName).getAbsoluteFile();
		if (!fec.isDirectory() && !fec.mkdirs()) {
			throw new FesaException(FesaException.FESA_FEC_DIRECTORY_NOT_EXIST);
		}
		File deployUnitDirectory = getDeployUnitDirectory(fec);
		updateInstantiationDeployUnitSchema(deployUnit, deployUnitDirectory);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("className", deployUnit.getDeployUnitName());
		File instanceFile = new File(fec, FesaUtils.replaceParameters(FesaConstants.FESA_INSTANCE_EXAMPLE_NAME,
				parameters));
		if (!instanceFile.exists()) {
			FesaInstantiationClass instance = createNewInstance(deployUnit, instanceFile, getSchemaFile(
					deployUnitDirectory, fecName), fecName);
			try {
				FesaUtils.writeXMLDocument(instance.getXmlContent(), instanceFile);
			} catch (IOException e) {
				throw new FesaException(FesaException.FESA_FILE_NOT_WRITTEN, new String[] { instanceFile.getPath() });
			} catch (TransformerException e) {
				throw new FesaException(FesaException.FESA_FILE_NOT_WRITTEN, new String[] { instanceFile.getPath() });
			}
		}
		LOGGER.info("FEC " + fecName + " of " + deployUnit.getDeployUnitName() + " created in " + fec);
		return fec;
	}

	/**
	 * An instance with one example device per class of the deploy unit, referring to schemaFile.
	 * The server and timing network are those of the FEC's current instance; a FEC without one is
	 * on the timing network of the lab's first accelerator.
	 */
	public FesaInstantiationClass createNewInstance(FesaDeployUnit deployUnit, File instanceFile, File schemaFile,
			String fecName) throws FesaException {
		File fec = instanceFile.getAbsoluteFile().getParentFile();
		String serverName = null;
		String timingNetwork = null;
		if (hasInstance(fec)) {
			serverName = FesaUtils.getInstanceFromFEC(fec).getServerName();
			timingNetwork = FesaUtils.getTimingNetwork(fec);
		} else {
			String[] accelerators = FesaConfigurator.getInstance().getLabConfigurator().getAccs();
			timingNetwork = accelerators == null ? null : accelerators[0];
		}
		return toModel(newInstance(deployUnit, getDeployUnitDirectory(fec), fec, schemaFile, fecName,
				serverName, timingNetwork), fecName);
	}

	/**
	 * A new instance of the deploy unit for the FEC that keeps the devices of the old one: per class
	 * still deployed, its devices with their names and the values of the fields the class still has
	 * (new fields get their default), and the prios of its client notifications; the server and
	 * timing network stay.
	 */
	public FesaInstantiationClass promoteInstance(FesaDeployUnit deployUnit, FesaInstantiationClass instance,
			File fec) throws FesaException {
		File deployUnitDirectory = getDeployUnitDirectory(fec.getAbsoluteFile());
		Element timingNetwork = getChild(getChild(instance.getXmlContent().getDocumentElement(), "information"),
				TIMING_NETWORK);
		Document document = newInstance(deployUnit, deployUnitDirectory, fec.getAbsoluteFile(), getSchemaFile(
				deployUnitDirectory, fec.getName()), fec.getName(), instance.getServerName(),
				timingNetwork == null ? null : timingNetwork.getTextContent().trim());
		FesaConfigurator configurator = FesaConfigurator.getInstance();
		String deviceName = configurator.getFesaInstance();
		String nameAttribute = configurator.getFesaNameAttribute();
		String configurationName = configurator.getFesaXPathConfig();
		String prio = configurator.getInstantiationPrioAttribute();
		Element oldClasses = getClasses(instance.getXmlContent());
		for (Node n = getClasses(document).getFirstChild(); n != null; n = n.getNextSibling()) {
			Element oldClass = n instanceof Element ? getChild(oldClasses, n.getNodeName()) : null;
			if (oldClass == null) {
				continue;
			}
			Element newClass = (Element) n;
			Element example = getChild(newClass, deviceName);
			for (Node o = oldClass.getFirstChild(); o != null && example != null; o = o.getNextSibling()) {
				if (!(o instanceof Element) || !deviceName.equals(o.getNodeName())) {
					continue;
				}
				Element device = (Element) example.cloneNode(true);
				device.setAttribute(nameAttribute, ((Element) o).getAttribute(nameAttribute));
				Element configuration = getChild(device, configurationName);
				Element oldConfiguration = getChild((Element) o, configurationName);
				Node f = configuration == null || oldConfiguration == null ? null : configuration.getFirstChild();
				while (f != null) {
					Node next = f.getNextSibling();
					Element oldField = f instanceof Element ? getChild(oldConfiguration, f.getNodeName()) : null;
					if (oldField != null) {
						configuration.replaceChild(document.importNode(oldField, true), f);
					}
					f = next;
				}
				newClass.insertBefore(device, example);
			}
			if (example != null) {
				newClass.removeChild(example);
			}
			Element notifications = getChild(newClass, CLIENT_NOTIFICATIONS);
			Element oldNotifications = getChild(oldClass, CLIENT_NOTIFICATIONS);
			for (Node c = notifications == null ? null : notifications.getFirstChild(); c != null
					&& oldNotifications != null; c = c.getNextSibling()) {
				Element old = c instanceof Element ? getChild(oldNotifications, c.getNodeName()) : null;
				if (old != null && old.hasAttribute(prio)) {
					((Element) c).setAttribute(prio, old.getAttribute(prio));
				}
			}
		}
		LOGGER.info("Instance of FEC " + fec.getName() + " promoted to " + deployUnit.getDeployUnitName() + " "
				+ deployUnit.getDeployUnitVersion());
		return toModel(document, fec.getName());
	}

	/**
	 * Writes <C>/generated/xml/FESA_CLASS_INSTANCE_SCHEMA_FILE.
	 */
	public void updateInstantiationClassSchema(FesaClass fesaClass, File classDirectory) throws FesaException {
		File schema = getClassSchemaFile(fesaClass, classDirectory);
		FesaClassManagement.writeIfChanged(schema, FesaClassManagement.transform(FesaClassManagement.getResource(
				fesaClass, CLASS_SCHEMA_STYLESHEET), fesaClass.getXmlContent(), new HashMap<String, String>()));
		LOGGER.info("Instantiation schema of " + fesaClass.getName() + " written into " + schema);
	}

	private File getClassSchemaFile(FesaClass fesaClass, File classDirectory) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("className", fesaClass.getName());
		return new File(classDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY + File.separator
				+ FesaUtils.replaceParameters(FesaConstants.FESA_CLASS_INSTANCE_SCHEMA_FILE, parameters));
	}

	/**
	 * Writes the instantiation schema of each FEC of the deploy unit into <DU>/generated/xml, after
	 * bringing those of its classes up to date with their designs.
	 */
	public void updateInstantiationDeployUnitSchema(FesaDeployUnit deployUnit, File deployUnitDirectory)
			throws FesaException {
		File xml = new File(deployUnitDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY);
		StringBuilder classSchemas = new StringBuilder();
		for (Map.Entry<String, File> entry : FesaDeployUnitManagement.getClassDirectories(deployUnit,
				deployUnitDirectory).entrySet()) {
			FesaClass fesaClass = FesaDeployUnitManagement.getDeployedClass(entry.getKey(), entry.getValue());
			updateInstantiationClassSchema(fesaClass, entry.getValue());
			classSchemas.append(getLocation(xml, getClassSchemaFile(fesaClass, entry.getValue()))).append(' ');
		}
		File stylesheet = FesaClassManagement.getResource(deployUnit, DEPLOY_UNIT_SCHEMA_STYLESHEET);
		for (File fec : FesaUtils.getFECDirectories(FesaUtils.getTestDirectory(deployUnitDirectory))) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("fecName", fec.getName());
			parameters.put("classSchemas", classSchemas.toString());
			FesaClassManagement.writeIfChanged(getSchemaFile(deployUnitDirectory, fec.getName()), FesaClassManagement
					.transform(stylesheet, deployUnit.getXmlContent(), parameters));
		}
		LOGGER.info("Instantiation schemas of " + deployUnit.getDeployUnitName() + " written into " + xml);
	}

	/**
	 * The instance document: the deploy unit's part, and that of each class from its design.
	 */
	private Document newInstance(FesaDeployUnit deployUnit, File deployUnitDirectory, File fec, File schemaFile,
			String fecName, String serverName, String timingNetwork) throws FesaException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("part", "instance");
		parameters.put("fecName", fecName);
		parameters.put("schemaLocation", getLocation(fec, schemaFile));
		parameters.put("serverName", serverName == null ? "" : serverName);
		parameters.put("timingNetwork", timingNetwork == null ? "" : timingNetwork);
		String path = new File(fec, fecName + FesaConstants.INSTANTIATE_EXTENSION).getPath();
		Document document = FesaUtils.extractDOM(FesaClassManagement.transform(FesaClassManagement.getResource(
				deployUnit, INSTANCE_STYLESHEET), deployUnit.getXmlContent(), parameters), path);
		Element classes = getClasses(document);
		parameters.put("part", "class");
		for (Map.Entry<String, File> entry : FesaDeployUnitManagement.getClassDirectories(deployUnit,
				deployUnitDirectory).entrySet()) {
			FesaClass fesaClass = FesaDeployUnitManagement.getDeployedClass(entry.getKey(), entry.getValue());
			Document classPart = FesaUtils.extractDOM(FesaClassManagement.transform(FesaClassManagement.getResource(
					fesaClass, INSTANCE_STYLESHEET), fesaClass.getXmlContent(), parameters), path);
			classes.appendChild(document.importNode(classPart.getDocumentElement(), true));
		}
		return document;
	}

	private FesaInstantiationClass toModel(Document document, String fecName) throws FesaException {
		FesaInstantiationClass instance = new FesaInstantiationClass();
		try {
			List<FesaDocumentError> errors = instance.setXmlContent(document);
			if (!errors.isEmpty()) {
				LOGGER.warn("The instance of FEC " + fecName + " has errors: " + errors);
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		return instance;
	}

	/**
	 * The element holding the classes of an instance (FesaConfigurator.getFesaInstanceXpath).
	 */
	private static Element getClasses(Document instance) throws FesaException {
		try {
			Element classes = (Element) XPathFactory.newInstance().newXPath().evaluate(
					"/" + FesaConfigurator.getInstance().getFesaInstanceXpath(), instance, XPathConstants.NODE);
			if (classes == null) {
				throw new FesaException(FesaException.XML_PARSING_ERROR);
			}
			return classes;
		} catch (XPathExpressionException e) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
	}

	private static Element getChild(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static boolean hasInstance(File fec) {
		String[] names = fec.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(FesaConstants.INSTANTIATE_EXTENSION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <DU> from <DU>/src/test/<fec>.
	 */
	private static File getDeployUnitDirectory(File fec) throws FesaException {
		File test = fec.getParentFile();
		File src = test == null ? null : test.getParentFile();
		if (src == null || src.getParentFile() == null) {
			throw new FesaException(FesaException.FESA_FEC_DIRECTORY_NOT_EXIST);
		}
		return src.getParentFile();
	}

	private static File getSchemaFile(File deployUnitDirectory, String fecName) {
		return new File(deployUnitDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY + File.separator + fecName
				+ FesaConstants.DEPLOY_INSTANCE_SCHEMA_FILENAME);
	}

	/**
	 * A schema location for documents in directory.
	 */
	private static String getLocation(File directory, File schema) {
		String path = FesaUtils.getRelativePath(directory, schema);
		return new File(path).isAbsolute() ? schema.toURI().toString() : path.replace(" ", "%20");
	}
}
