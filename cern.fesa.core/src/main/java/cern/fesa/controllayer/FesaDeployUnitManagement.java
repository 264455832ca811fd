/*
 * Service for deploy units. The resources of a FESA version give the deploy-unit template
 * (templates/DeployUnit.deploy) and the stylesheet of its code (code/deploy-unit-code.xsl). The code
 * of a deploy-unit project <DU>: the generated part in <DU>/generated/cpp/<DU>/code/default (written
 * again at each generation), the user's main programs in <DU>/src/<DU>/RT and Server (written once),
 * and <DU>/Makefile, which builds both programs into <DU>/build/<cpu> with the libraries of the
 * classes. A class is found in the folder its class-path element names, or else in the folder of its
 * name beside the deploy-unit project.
 */
package cern.fesa.controllayer;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;

public class FesaDeployUnitManagement implements IFesaDeployUnitManagement {

	private static final Logger LOGGER = Logger.getLogger(FesaDeployUnitManagement.class);

	private static final String TEMPLATE = "templates/DeployUnit" + FesaConstants.DEPLOY_EXTENSION;

	private static final String CODE_STYLESHEET = "code/deploy-unit-code.xsl";

	private static final String MAIN = "main.cpp";

	/**
	 * The deploy unit of the version's template; the caller names it.
	 */
	public FesaDeployUnit createDeployment(String fesaVersion) throws FesaException {
		File versionDirectory = FesaConfigurator.getInstance().getVersionDirectory(fesaVersion);
		if (versionDirectory == null) {
			throw new FesaException(FesaException.FESA_VERSION_UNKNOWN, new String[] { fesaVersion });
		}
		File template = new File(versionDirectory, TEMPLATE);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaVersion);
		FesaDeployUnit deployUnit = new FesaDeployUnit();
		try {
			List<FesaDocumentError> errors = deployUnit.setXmlContent(FesaUtils.extractDOM(FesaUtils
					.replaceParameters(FesaClassManagement.readText(template), parameters), template.getPath()));
			if (!errors.isEmpty()) {
				LOGGER.warn("The new deploy unit of FESA " + fesaVersion + " has errors: " + errors);
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		return deployUnit;
	}

	/**
	 * Writes the generated code and the Makefile, and the user's main programs where they are
	 * missing.
	 */
	public void generateDeploymentCode(FesaDeployUnit deployUnit, File sourceDirectory) throws FesaException {
		File deployUnitDirectory = sourceDirectory.getAbsoluteFile().getParentFile();
		String name = deployUnit.getDeployUnitName();
		StringBuilder classDirectories = new StringBuilder();
		for (File classDirectory : getClassDirectories(deployUnit, deployUnitDirectory).values()) {
			classDirectories.append(FesaUtils.getRelativePath(deployUnitDirectory, classDirectory)).append(' ');
		}
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("classDirectories", classDirectories.toString());
		File stylesheet = FesaClassManagement.getResource(deployUnit, CODE_STYLESHEET);
		File generated = new File(deployUnitDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_CPP_DIRECTORY + File.separator + name + File.separator
				+ FesaConstants.FESA_CODE_DIRECTORY + File.separator + FesaConstants.FESA_DEPLOY_MODE_DIRECTORY);
		String generatedName = name + FesaClassManagement.GENERATED_SUFFIX;
		writeCode(stylesheet, deployUnit, "header", parameters, new File(generated, generatedName + ".h"));
		writeCode(stylesheet, deployUnit, "source", parameters, new File(generated, generatedName + ".cpp"));
		writeCode(stylesheet, deployUnit, "makefile", parameters, new File(deployUnitDirectory,
				FesaClassManagement.MAKEFILE));
		File source = new File(sourceDirectory, name);
		File rtMain = new File(source, FesaConstants.FESA_RT_DIRECTORY + File.separator + MAIN);
		if (!rtMain.exists()) {
			writeCode(stylesheet, deployUnit, "rt-main", parameters, rtMain);
		}
		File serverMain = new File(source, FesaConstants.FESA_SERVER_DIRECTORY + File.separator + MAIN);
		if (!serverMain.exists()) {
			writeCode(stylesheet, deployUnit, "server-main", parameters, serverMain);
		}
		LOGGER.info("Source code of the deploy unit " + name + " generated in " + deployUnitDirectory);
	}

	private void writeCode(File stylesheet, FesaDeployUnit deployUnit, String part, Map<String, String> parameters,
			File file) throws FesaException {
		parameters.put("part", part);
		FesaClassManagement.writeIfChanged(file, FesaClassManagement.transform(stylesheet, deployUnit
				.getXmlContent(), parameters));
	}

	/**
	 * Generates the code and the instantiation schemas (unless FESA_DONTGENERATE), builds with make
	 * for the cpu (unless FESA_DONTCOMPILE) and runs the deliver command on what was built.
	 */
	public void deliverFESADeployUnit(String projectName, FesaDeployUnit deployUnit, String cpu,
			File sourceDirectory, File deliveryDirectory) throws FesaException {
		File deployUnitDirectory = sourceDirectory.getAbsoluteFile().getParentFile();
		String name = deployUnit.getDeployUnitName();
		if (!FesaLabConstants.FESA_DONTCHECKREPOSITORY) {
			FesaClassManagement.checkRepository(FesaConfigurator.getInstance().getLabConfigurator()
					.getSVNrepoDeployUnit()
					+ "/" + projectName, "The deploy unit " + projectName);
		}
		if (!FesaLabConstants.FESA_DONTGENERATE) {
			generateDeploymentCode(deployUnit, sourceDirectory);
			FesaConfigurator.getInstance().getInstantiationManagement().updateInstantiationDeployUnitSchema(
					deployUnit, deployUnitDirectory);
		}
		if (!FesaLabConstants.FESA_DONTCOMPILE) {
			FesaClassManagement.run(new String[] { "make", "CPU=" + cpu }, deployUnitDirectory, "make " + name);
		}
		FesaClassManagement.deliver(name, deployUnit.getDeployUnitVersion(), cpu, deployUnitDirectory,
				deliveryDirectory.getAbsolutePath());
		LOGGER.info(name + " " + deployUnit.getDeployUnitVersion() + " delivered for " + cpu + " into "
				+ deliveryDirectory);
	}

	/**
	 * The project folders of the deployed classes by class name, in the order of the deploy unit.
	 */
	static Map<String, File> getClassDirectories(FesaDeployUnit deployUnit, File deployUnitDirectory) {
		Map<String, File> directories = new LinkedHashMap<String, File>();
		FesaConfigurator configurator = FesaConfigurator.getInstance();
		File workspace = deployUnitDirectory.getAbsoluteFile().getParentFile();
		for (Node n = deployUnit.getXmlContent().getDocumentElement().getFirstChild(); n != null; n = n
				.getNextSibling()) {
			if (n instanceof Element && "class".equals(n.getNodeName())) {
				String name = getChildText((Element) n, configurator.getClassNameRelativePath());
				String path = getChildText((Element) n, configurator.getClassPath());
				directories.put(name, path != null && new File(path).isDirectory() ? new File(path) : new File(
						workspace, name));
			}
		}
		return directories;
	}

	/**
	 * The design of a deployed class, from its project folder.
	 */
	static FesaClass getDeployedClass(String name, File classDirectory) throws FesaException {
		try {
			return FesaUtils.getClass(classDirectory);
		} catch (FesaException e) {
			throw new FesaException("The class " + name + " of the deploy unit is not found in " + classDirectory);
		}
	}

	private static String getChildText(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}
}
