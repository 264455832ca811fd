/*
 * Service for class designs. The resources of a FESA version give the class templates
 * (templates/*.design, named and described in templates/templates.properties) and the stylesheets
 * that make the C++ code, the Makefile and the views from a design (code/). The code of a class
 * project <C>: the generated class in <C>/generated/cpp (written again at each generation), the
 * user's class in <C>/src/<C> (written once), <C>/Makefile, which builds into <C>/build/<cpu>.
 */
package cern.fesa.controllayer;

import cern.fesa.repository.SVNUtilities;
import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaClassTemplate;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;

/**
 * Reads templates and resources from the folder of a FESA version, and writes the generated files
 * only when their text changes. Delivery is reported through FesaException, and the external make
 * and deliver commands run through run().
 */
public class FesaClassManagement implements IFesaClassManagement {

	private static final Logger LOGGER = Logger.getLogger(FesaClassManagement.class);

	private static final String TEMPLATES_DIRECTORY = "templates";

	private static final String TEMPLATES_INDEX = "templates.properties";

	private static final String CODE_STYLESHEET = "code/class-code.xsl";

	private static final String VIEWS_STYLESHEET = "code/class-views.xsl";

	/** Placeholders of the class templates */
	private static final String CLASS_NAME = "className";

	private static final String CLASS_VERSION = "classVersion";

	/** Name and version a template is checked with */
	private static final String SAMPLE_CLASS_NAME = "Sample";

	private static final String SAMPLE_CLASS_VERSION = "0.1.0";

	static final String GENERATED_SUFFIX = "Generated";

	static final String MAKEFILE = "Makefile";

	private static final String BUILD_DIRECTORY = "build";

	/**
	 * Matches a placeholder of the form ${name}. Group 1 is the name, which cannot contain "}".
	 */
	private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * The templates of the version, from the resource folders, the local folder first (a file name
	 * found again later is skipped). Those that do not validate only with
	 * FESA_ALLOW_BROKEN_CLASS_TEMPLATES.
	 */
	public FesaClassTemplate[] getFESAClassTemplates(String fesaVersion) throws FesaException {
		List<FesaClassTemplate> templates = new ArrayList<FesaClassTemplate>();
		Set<String> seen = new HashSet<String>();
		// The directories are visited in the configurator's order. Together with the seen set,
		// this lets the first directory holding a file name win.
		for (File resources : FesaConfigurator.getInstance().getResourceDirectories()) {
			File directory = new File(new File(resources, fesaVersion), TEMPLATES_DIRECTORY);
			String[] names = directory.list();
			// list() returns null when the version has no templates folder in this directory.
			if (names == null) {
				continue;
			}
			// Sorted so that the template order does not depend on the file system.
			Arrays.sort(names);
			Properties index = new Properties();
			File indexFile = new File(directory, TEMPLATES_INDEX);
			if (indexFile.isFile()) {
				try {
					index.load(new StringReader(readText(indexFile)));
				} catch (IOException e) {
					throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { indexFile.getPath() });
				}
			}
			for (String name : names) {
				// seen.add returns false for a name already taken from an earlier directory, so
				// that copy is skipped.
				if (!name.endsWith(FesaConstants.CLASS_EXTENSION) || !seen.add(name)) {
					continue;
				}
				// Without index entries, the display name is the file name minus the extension and
				// the description is empty. For example, "Basic.design" gives "Basic" and "".
				FesaClassTemplate template = new FesaClassTemplate(index.getProperty(name + ".name", name.substring(0,
						name.length() - FesaConstants.CLASS_EXTENSION.length())), index.getProperty(name
						+ ".description", ""), directory.getAbsolutePath(), name);
				// A template that fails isValid is left out with a warning instead of failing the
				// whole list.
				if (FesaConstants.FESA_ALLOW_BROKEN_CLASS_TEMPLATES || isValid(template, fesaVersion)) {
					templates.add(template);
				}
			}
		}
		// Fails only when no directory yields a usable template. The message shows the pattern
		// that was searched.
		if (templates.isEmpty()) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { fesaVersion + "/"
					+ TEMPLATES_DIRECTORY + "/*" + FesaConstants.CLASS_EXTENSION });
		}
		return templates.toArray(new FesaClassTemplate[templates.size()]);
	}

	private boolean isValid(FesaClassTemplate template, String fesaVersion) {
		try {
			// The template is filled with Sample and 0.1.0, so it is checked as a real design
			// would be. Any returned entry leaves it out, and which entries appear depends on the
			// current validation level.
			List<FesaDocumentError> errors = new FesaClass().setXmlContent(readTemplate(template, fesaVersion,
					SAMPLE_CLASS_NAME, SAMPLE_CLASS_VERSION));
			if (errors.isEmpty()) {
				return true;
			}
			LOGGER.warn("Class template " + template.getFileName() + " of FESA " + fesaVersion + " left out: " + errors);
		} catch (FesaException e) {
			LOGGER.warn("Class template " + template.getFileName() + " left out: " + e.getMessage());
		} catch (TransformerException e) {
			LOGGER.warn("Class template " + template.getFileName() + " left out: " + e.getMessage());
		}
		return false;
	}

	/**
	 * The template's design with its placeholders set.
	 */
	private Document readTemplate(FesaClassTemplate template, String fesaVersion, String className,
			String classVersion) throws FesaException {
		File file = new File(template.getPath(), template.getFileName());
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(CLASS_NAME, className);
		parameters.put(CLASS_VERSION, classVersion);
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaVersion);
		// Placeholders are replaced in the raw text before parsing, so they may appear in
		// attributes as well as in text. A placeholder not in the map stays as it is.
		return FesaUtils.extractDOM(FesaUtils.replaceParameters(readText(file), parameters), file.getPath());
	}

	public FesaClass createNewClassModel(FesaClassTemplate template, String fesaVersion, String className,
			int major, int minor, int tiny) throws FesaException {
		FesaClass fesaClass = new FesaClass();
		try {
			// The version is built as major.minor.tiny; for example 1, 2, 3 gives "1.2.3".
			List<FesaDocumentError> errors = fesaClass.setXmlContent(readTemplate(template, fesaVersion, className,
					major + "." + minor + "." + tiny));
			// Validation errors are only logged, and the model is returned anyway.
			if (!errors.isEmpty()) {
				LOGGER.warn("The new class " + className + " has errors: " + errors);
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		return fesaClass;
	}

	/**
	 * The classes whose views were delivered for the version: the inherited views found in the
	 * inheritance views folders of the lab settings.
	 */
	@Deprecated
	public List<FesaClass> getFesaClasses(String fesaVersion) throws FesaException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaVersion);
		// Only the release and cpu are filled in. Other placeholders, such as className,
		// classVersion or STATE, are left for findDeliveredClasses to match against folder and
		// file names.
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, FesaConfigurator.getInstance().getLabConfigurator()
				.getCpu());
		String template = FesaUtils.replaceParameters(FesaConfigurator.getInstance().getLabConfigurator()
				.getInheritanceViewsDirectory()
				+ "/" + FesaConstants.FESA_INHERITED_VIEW_FILE, parameters);
		List<FesaClass> classes = new ArrayList<FesaClass>();
		// Split on "/", an absolute template starts with an empty segment, which the walk skips
		// because the start is already "/".
		findDeliveredClasses(new File(template.startsWith("/") ? "/" : "."), template.split("/"), 0,
				new HashMap<String, String>(), fesaVersion, classes);
		return classes;
	}

	/**
	 * Walks the path segments of the views template from dir; a segment with placeholders matches
	 * any name of that form, and binds them.
	 */
	private void findDeliveredClasses(File dir, String[] segments, int index, Map<String, String> bindings,
			String fesaVersion, List<FesaClass> classes) throws FesaException {
		// A full path is kept only if it names an existing file. Folders, and paths that do not
		// exist, are dropped.
		if (index == segments.length) {
			if (dir.isFile()) {
				classes.add(deliveredClass(dir, bindings, fesaVersion));
			}
			return;
		}
		String segment = segments[index];
		// Empty segments, from a leading "/" or "//", leave the folder unchanged.
		if (segment.length() == 0) {
			findDeliveredClasses(dir, segments, index + 1, bindings, fesaVersion, classes);
			return;
		}
		List<String> names = new ArrayList<String>();
		StringBuilder regex = new StringBuilder();
		Matcher matcher = PARAMETER.matcher(segment);
		int end = 0;
		while (matcher.find()) {
			// The literal text is quoted and each placeholder becomes (.+). For example,
			// "${className}_${classVersion}_inherited.xml" matches "My_Class_1.0.0_inherited.xml"
			// as My_Class and 1.0.0, because the first group is greedy.
			regex.append(Pattern.quote(segment.substring(end, matcher.start()))).append("(.+)");
			names.add(matcher.group(1));
			end = matcher.end();
		}
		if (names.isEmpty()) {
			// A segment without placeholders is followed as it is, without listing the folder.
			findDeliveredClasses(new File(dir, segment), segments, index + 1, bindings, fesaVersion, classes);
			return;
		}
		regex.append(Pattern.quote(segment.substring(end)));
		String[] children = dir.list();
		// list() returns null for a missing folder or a file, which ends this branch.
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		Pattern pattern = Pattern.compile(regex.toString());
		for (String child : children) {
			Matcher m = pattern.matcher(child);
			if (m.matches()) {
				// The bindings are copied for each child, so sibling branches never see each
				// other's values.
				Map<String, String> found = new HashMap<String, String>(bindings);
				boolean consistent = true;
				for (int i = 0; i < names.size(); i++) {
					String previous = found.put(names.get(i), m.group(i + 1));
					// A placeholder bound in an earlier segment must have the same value here.
					// Otherwise the branch is dropped.
					consistent &= previous == null || previous.equals(m.group(i + 1));
				}
				if (consistent) {
					findDeliveredClasses(new File(dir, child), segments, index + 1, found, fesaVersion, classes);
				}
			}
		}
	}

	/**
	 * A class model for a delivered inherited view: its name and version, and its state from the
	 * folder it was delivered into.
	 */
	private FesaClass deliveredClass(File view, Map<String, String> bindings, String fesaVersion)
			throws FesaException {
		try {
			Element root = FesaUtils.extractDOM(view).getDocumentElement();
			Document design = FesaUtils.createNewDocument();
			Element information = design.createElement("information");
			design.appendChild(design.createElement("class-design")).appendChild(information);
			// Only a STATE binding equal to the operational value gives operational. A missing
			// STATE placeholder also gives development.
			String state = FesaLabConstants.FESA_STATE_OPERATIONAL.equals(bindings.get("STATE")) ? FesaLabConstants.FESA_STATE_OPERATIONAL
					: FesaLabConstants.FESA_STATE_DEVELOPMENT;
			// The model built here holds only the root attributes of the view, the requested FESA
			// version and the state.
			String[][] values = { { "class-name", root.getAttribute("class-name") },
					{ "version", root.getAttribute("class-version") }, { "fesa-version", fesaVersion },
					{ "state", state } };
			for (String[] value : values) {
				information.appendChild(design.createElement(value[0])).setTextContent(value[1]);
			}
			FesaClass fesaClass = new FesaClass();
			fesaClass.flushContent(design);
			return fesaClass;
		} catch (SAXException e) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		} catch (IOException e) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { view.getPath() });
		} catch (ParserConfigurationException e) {
			throw new FesaException(e.getMessage());
		} catch (TransformerException e) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
	}

	/**
	 * Writes the generated class and the Makefile, and the user's class where it is missing.
	 */
	public void synchronizeSourceCode(FesaClass fesaClass, File classDirectory) throws FesaException {
		File stylesheet = getResource(fesaClass, CODE_STYLESHEET);
		String name = fesaClass.getName();
		File generated = new File(classDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_CPP_DIRECTORY);
		// The generated header, source and Makefile are written on every call, but writeIfChanged
		// leaves their files alone when the text is the same.
		writeCode(stylesheet, fesaClass, "header", new File(generated, name + GENERATED_SUFFIX + ".h"));
		writeCode(stylesheet, fesaClass, "source", new File(generated, name + GENERATED_SUFFIX + ".cpp"));
		writeCode(stylesheet, fesaClass, "makefile", new File(classDirectory, MAKEFILE));
		File source = new File(FesaUtils.getDesignDirectory(classDirectory), name);
		File userHeader = new File(source, name + ".h");
		// The user's files are only created when missing, so their edits are never overwritten.
		if (!userHeader.exists()) {
			writeCode(stylesheet, fesaClass, "user-header", userHeader);
		}
		File userSource = new File(source, name + ".cpp");
		if (!userSource.exists()) {
			writeCode(stylesheet, fesaClass, "user-source", userSource);
		}
		LOGGER.info("Source code of " + name + " synchronized in " + classDirectory);
	}

	private void writeCode(File stylesheet, FesaClass fesaClass, String part, File file) throws FesaException {
		Map<String, String> parameters = new HashMap<String, String>();
		// The stylesheet parameter part selects which file the single code stylesheet produces.
		parameters.put("part", part);
		writeIfChanged(file, transform(stylesheet, fesaClass.getXmlContent(), parameters));
	}

	public void generateInheritedView(FesaClass fesaClass, File classDirectory) throws FesaException {
		writeView(fesaClass, "inherited", getViewFile(fesaClass, classDirectory, FesaConstants.FESA_INHERITED_VIEW_FILE));
	}

	public void generateSchedulingView(FesaClass fesaClass, File classDirectory) throws FesaException {
		writeView(fesaClass, "scheduling", getViewFile(fesaClass, classDirectory,
				FesaConstants.FESA_SCHEDULING_VIEW_FILE));
	}

	private void writeView(FesaClass fesaClass, String view, File file) throws FesaException {
		Map<String, String> parameters = new HashMap<String, String>();
		// The same stylesheet makes both views, chosen by the view parameter.
		parameters.put("view", view);
		writeIfChanged(file, transform(getResource(fesaClass, VIEWS_STYLESHEET), fesaClass.getXmlContent(),
				parameters));
	}

	/**
	 * <C>/generated/xml/<file name template filled for the class>
	 */
	private File getViewFile(FesaClass fesaClass, File classDirectory, String template) {
		Map<String, String> parameters = new HashMap<String, String>();
		// Only className and classVersion are filled in the file name template.
		parameters.put(CLASS_NAME, fesaClass.getName());
		parameters.put(CLASS_VERSION, fesaClass.getVersion());
		return new File(classDirectory, FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY + File.separator + FesaUtils.replaceParameters(template, parameters));
	}

	/**
	 * Generates the code, views and instantiation schema (unless FESA_DONTGENERATE), builds with
	 * make for the cpu (unless FESA_DONTCOMPILE), runs the deliver command on what was built, and
	 * publishes the views into the inheritance views folder.
	 */
	public void deliverFESAClass(FesaClass fesaClass, String cpu, File sourceDirectory) throws FesaException {
		File classDirectory = FesaUtils.getClassDirectory(sourceDirectory);
		String name = fesaClass.getName();
		String version = fesaClass.getVersion();
		// The repository check comes first, so a class missing from the repository fails before
		// anything is generated or built.
		if (!FesaLabConstants.FESA_DONTCHECKREPOSITORY) {
			checkRepository(FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoClass() + "/" + name,
					"The class " + name);
		}
		if (!FesaLabConstants.FESA_DONTGENERATE) {
			synchronizeSourceCode(fesaClass, classDirectory);
			generateInheritedView(fesaClass, classDirectory);
			generateSchedulingView(fesaClass, classDirectory);
			// The instantiation schema is updated last, after the code and both views.
			FesaConfigurator.getInstance().getInstantiationManagement().updateInstantiationClassSchema(fesaClass,
					classDirectory);
		}
		if (!FesaLabConstants.FESA_DONTCOMPILE) {
			// make runs in the class folder with CPU set. Its output goes to build/<cpu>, which
			// deliver() requires.
			run(new String[] { "make", "CPU=" + cpu }, classDirectory, "make " + name);
		}
		FesaLabConfigurator lab = FesaConfigurator.getInstance().getLabConfigurator();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaClass.getFesaVersion());
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, cpu);
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_NAME, name);
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_VERSION, version);
		// STATE is the same key that findDeliveredClasses reads back when it lists delivered
		// classes.
		parameters.put("STATE", fesaClass.isOperational() ? FesaLabConstants.FESA_STATE_OPERATIONAL
				: FesaLabConstants.FESA_STATE_DEVELOPMENT);
		String delivery = FesaUtils.replaceParameters(lab.getClassDeliveryDirectory(), parameters);
		deliver(name, version, cpu, classDirectory, delivery);
		File views = new File(FesaUtils.replaceParameters(lab.getInheritanceViewsDirectory(), parameters));
		for (String template : new String[] { FesaConstants.FESA_INHERITED_VIEW_FILE,
				FesaConstants.FESA_SCHEDULING_VIEW_FILE }) {
			File view = getViewFile(fesaClass, classDirectory, template);
			// With generation turned off, both views must already exist from an earlier
			// generation.
			if (!view.isFile()) {
				throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { view.getPath() });
			}
			// Only the file name is kept, so the views land directly in the filled inheritance
			// views folder.
			writeIfChanged(new File(views, view.getName()), readText(view));
		}
		LOGGER.info(name + " " + version + " delivered for " + cpu + " into " + delivery + ", views into " + views);
	}

	/**
	 * Fails when the project is not at url in the repository; what names it in the message.
	 */
	static void checkRepository(String url, String what) throws FesaException {
		FesaRepositoryConfigurator repository = FesaConfigurator.getInstance().getRepositoryConfigurator();
		// The login and password come from the repository settings.
		if (!SVNUtilities.checkProjectInRepository(url, repository.getLogin(), repository.getPassword())) {
			throw new FesaException(what + " is not in the repository: " + url);
		}
	}

	/**
	 * Runs the deliver command (system property FESA_DELIVER_COMMAND_PREF, with the install group of
	 * FESA_INSTALL_GROUP_PREF) on what was built into <directory>/build/<cpu>.
	 */
	static void deliver(String name, String version, String cpu, File directory, String delivery)
			throws FesaException {
		File built = new File(directory, BUILD_DIRECTORY + File.separator + cpu);
		// A missing build folder, from a build that did not run or produced nothing, stops
		// delivery before the command runs.
		if (!built.isDirectory()) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { built.getPath() });
		}
		// The command text is split on whitespace, so a value "a b" gives two leading words. Name,
		// version, cpu, build path, delivery path and install group are then added as arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty(
				FesaLabConstants.FESA_DELIVER_COMMAND_PREF, FesaLabConstants.FESA_DELIVER_CMD).trim().split("\\s+")));
		command.addAll(Arrays.asList(name, version, cpu, built.getAbsolutePath(), delivery, System.getProperty(
				FesaLabConstants.FESA_INSTALL_GROUP_PREF, FesaLabConstants.FESA_INSTALL_GROUP)));
		run(command.toArray(new String[command.size()]), directory, "delivery of " + name);
	}

	/**
	 * Runs the command in dir; its output is logged, and is the message when it fails.
	 */
	static void run(String[] command, File dir, String what) throws FesaException {
		LOGGER.info("Running " + Arrays.toString(command) + " in " + dir);
		try {
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.directory(dir);
			builder.redirectErrorStream(true);
			Process process = builder.start();
			// Closing input means a command that asks for input gets end of file instead of
			// hanging.
			process.getOutputStream().close();
			// All output is read before waitFor, so the process cannot block on a full output
			// pipe.
			String output = new String(readBytes(process.getInputStream()), "UTF-8");
			int status = process.waitFor();
			LOGGER.info(output);
			if (status != 0) {
				throw new FesaException("The " + what + " failed (exit status " + status + "):\n" + output);
			}
		} catch (IOException e) {
			throw new FesaException("The " + what + " cannot be run: " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into a FesaException.
			Thread.currentThread().interrupt();
			throw new FesaException("The " + what + " was interrupted");
		}
	}

	/**
	 * A resource file of the model's FESA version.
	 */
	static File getResource(cern.fesa.model.FesaModel model, String resource) throws FesaException {
		// A model without content has no FESA version to look up, so it is rejected first.
		if (model == null || model.getXmlContent() == null) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		File versionDirectory = FesaConfigurator.getInstance().getVersionDirectory(model.getFesaVersion());
		if (versionDirectory == null) {
			throw new FesaException(FesaException.FESA_VERSION_UNKNOWN, new String[] { model.getFesaVersion() });
		}
		File file = new File(versionDirectory, resource);
		if (!file.isFile()) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { file.getPath() });
		}
		return file;
	}

	/**
	 * The text made by the stylesheet from the document, with the given stylesheet parameters.
	 */
	static String transform(File stylesheet, Document document, Map<String, String> parameters)
			throws FesaException {
		try {
			// A new factory and transformer are made on each call. The parameters are set before
			// the transform runs.
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet));
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				transformer.setParameter(parameter.getKey(), parameter.getValue());
			}
			StringWriter result = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(result));
			return result.toString();
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			// getMessageAndLocation adds the position in the stylesheet where the error occurred.
			throw new FesaException(stylesheet.getName() + ": " + e.getMessageAndLocation());
		}
	}

	/**
	 * Writes the text into the file (with its folders) unless it already holds it, so that make
	 * rebuilds only what changed.
	 */
	static void writeIfChanged(File file, String text) throws FesaException {
		try {
			// An identical file is not touched, so its modification time stays and make does not
			// rebuild it.
			if (file.isFile() && text.equals(readText(file))) {
				return;
			}
			// getAbsoluteFile ensures that a bare relative name still has a parent folder.
			File parent = file.getAbsoluteFile().getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("cannot create " + parent);
			}
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(FesaException.FESA_FILE_NOT_WRITTEN, new String[] { file.getPath() });
		}
	}

	static String readText(File file) throws FesaException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return new String(readBytes(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any read failure, not only a missing file, is reported as resource not found.
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { file.getPath() });
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop; with a non-empty buffer
		// it never returns 0.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
