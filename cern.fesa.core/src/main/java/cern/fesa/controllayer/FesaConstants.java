/*
 * Constants of the FESA core: file extensions, the folders of class and deploy-unit projects,
 * file-name templates and the placeholder names FesaUtils.replaceParameters fills (written
 * ${name} in templates), resource names and defaults.
 */
package cern.fesa.controllayer;

public class FesaConstants {

	public static final String CLASS_EXTENSION = ".design";

	public static final String DEPLOY_EXTENSION = ".deploy";

	public static final String INSTANTIATE_EXTENSION = ".instance";

	public static final String FESA_SRC_DIRECTORY = "src";

	public static final String FESA_DOC_DIRECTORY = "doc";

	public static final String FESA_GENERATED_DIRECTORY = "generated";

	public static final String FESA_CPP_DIRECTORY = "cpp";

	public static final String FESA_XML_DIRECTORY = "xml";

	public static final String FESA_CODE_DIRECTORY = "code";

	public static final String FESA_DEPLOY_MODE_DIRECTORY = "default";

	public static final String FESA_RT_DIRECTORY = "RT";

	public static final String FESA_SERVER_DIRECTORY = "Server";

	public static final String FESA_TEST_DIRECTORY = "test";

	/** Template, placeholder className */
	public static final String FESA_CLASS_DOC_XML_NAME = "${className}.docs";

	/** Template, placeholders className and classVersion */
	public static final String FESA_INHERITED_VIEW_FILE = "${className}_${classVersion}_inherited.xml";

	/** Template, placeholder className */
	public static final String FESA_SCHEDULING_VIEW_FILE = "${className}_scheduling.xml";

	/** Template, placeholder className (the deploy unit) */
	public static final String FESA_INSTANCE_EXAMPLE_NAME = "${className}" + INSTANTIATE_EXTENSION;

	/** Template, placeholder className: the instantiation schema of a class, in <C>/generated/xml */
	public static final String FESA_CLASS_INSTANCE_SCHEMA_FILE = "${className}_instantiation.xsd";

	/** Appended to a FEC name */
	public static final String DEPLOY_INSTANCE_SCHEMA_FILENAME = "_instance.xsd";

	/** Resources of a FESA version (relative to its directory) */
	public static final String FESA_METAMODEL_DOC = "doc/class-design.html";

	public static final String FESA_DEPLOY_DOC = "doc/deploy-unit.html";

	/** Placeholder names */
	public static final String FESA_RELEASE_PARAMETER = "fesaRelease";

	public static final String FESA_DELIVERY_PATH_CPU = "cpu";

	public static final String FESA_DELIVERY_PATH_FESA_CLASS_NAME = "fesaClassName";

	public static final String FESA_DELIVERY_PATH_FESA_CLASS_VERSION = "fesaClassVersion";

	public static final String FESA_DELIVERY_PATH_FESA_RELEASE = "fesaRelease";

	public static final String FESA_DELIVERY_ACCELERATOR = "accelerator";

	/** Default validation level: 1 errors, 2 errors and warnings */
	public static final int ERROR_LEVEL = 1;

	/** Expert flag: offer class templates that do not validate */
	public static boolean FESA_ALLOW_BROKEN_CLASS_TEMPLATES = false;

	private FesaConstants() {
	}
}
