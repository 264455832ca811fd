/*
 * Holds the plugin's shared constants as public static fields. These cover identifiers for a view,
 * project natures, problem markers and the status line; keys for preferences and repository
 * settings; name patterns with a length cap; autosave delay choices; icon paths; and colors. The
 * rest are message keys grouped under information, wizard and field headings. The class has no
 * methods or instance state, so other code reads these fields directly through the class name.
 */
package cern.fesa.plugin.core;

import org.eclipse.swt.graphics.RGB;

public class FesaPluginConstants {

    public static String FESA_EXCEPTIONS = "fesaExceptions";
    /**
     * Unlike the short keys around them, these are fully qualified dotted identifiers in the form
     * Eclipse uses for view and project nature ids.
     */
    public static String FESA_NAVIGATOR_VIEW_ID = "cern.fesa.plugin.views.navigatorView";
    public static String FESA_CLASSPROJECT_NATURE_ID = "cern.fesa.plugin.core.fesaClassProjectNature";
    public static String FESA_DEPLOYPROJECT_NATURE_ID = "cern.fesa.plugin.core.fesaDeployProjectNature";
    public static String FESA_WELCOMEPAGE = "FESA_WELCOMEPAGE";
    public static String FESAVIDEO_INSTALL_PLUGIN = "FESAVIDEO_INSTALL_PLUGIN";
    public static String FESAVIDEO_FIRST_CLASS = "FESAVIDEO_FIRST_CLASS";
    public static String FESA_MESSAGES = "fesaMessages";
    /**
     * A relative path, so it resolves against whatever base directory the reading code uses, not
     * against the classpath.
     */
    public static String LOG4J_CONFIG_FILE = "src/main/resources/log4j.xml";
    public static String FESA_STATUS_LINE_ID = "fesa.status.line.id";
    /**
     * Zero equals the first entry of SAVE_DELAYS_MS, so this default corresponds to the DISABLED
     * choice.
     */
    public static long AUTOSAVE_DEFAULT_DELAY = 0;
    /**
     * Parallel to SAVE_DELAYS_MS: the label at index i names the delay at index i of the other
     * array. Both hold six entries, so a new choice must be inserted at the same position in both.
     */
    public static String[] SAVE_DELAYS = { "DISABLED", "15 secondes", "1 minute", "5 minutes", "30 minutes", "60 minutes" };
    /**
     * Each product is computed in int and then widened to long. The largest, 60 * 60 * 1000 =
     * 3,600,000, is well inside int range. For example, index 2 gives 1 * 60 * 1000 = 60,000 ms,
     * which matches the label "1 minute".
     */
    public static long[] SAVE_DELAYS_MS = { 0, 15 * 1000, 1 * 60 * 1000, 5 * 60 * 1000, 30 * 60 * 1000,60 * 60 * 1000 };
    public static String SAVE_DELAY = "fesaLog.savedelays";
    public static String ERROR_LEVEL = "ERROR_LEVEL";
    /**
     * Two levels, ordered ERROR first and WARNING second, so index 0 is the stricter one.
     */
    public static String[] ERROR_LEVELS = { "ERROR", "WARNING" };
    /**
     * These are key names under which repository settings are stored, not the settings themselves.
     */
    public static String REPOSITORY_LOGIN = "login";
    public static String REPOSITORY_PASSWORD = "password";
    public static String REPOSITORY_SHAREAUTOMATICALLY = "share";
    public static String REPOSITORY_HOST = "host";
    public static String REPOSITORY_PATH = "repository";
    public static String CPU = "cpu";
    public static String FESA_TMP_RESOURCES = "fesaResources";
    public static String FESA_RELOAD_RESOURCES = "fesaReloadResources";
    
    public static String SERVER_NAME = "serverName";
    /**
     * Measured in seconds, unlike the millisecond values in SAVE_DELAYS_MS.
     */
    public static long VALIDITY_CHECK_DELAY_SECONDS = 2;
    
    public static String OK_EDITOR_IMAGE = "icons/ok.png";
	public static String ERROR_EDITOR_IMAGE = "icons/error.png";
	
	public static String FESA_ID_ATTRIBUTE = "id";
	/**
	 * Under a whole-string match this requires an ASCII uppercase letter first, then any mix of
	 * letters, digits and underscores. "Power_2" and "A" match, while "power" and "2Power" do not.
	 * The same expression is repeated for class and deploy names, so editing one leaves the others
	 * unchanged.
	 */
	public static String FESA_PROJECT_NAME_PATTERN = "([A-Z])([A-Z]|[a-z]|[0-9]|[_])*";
	public static String FESA_CLASS_NAME_PATTERN = "([A-Z])([A-Z]|[a-z]|[0-9]|[_])*";
	/**
	 * The class name pattern sets no upper bound on length, so this 24-character cap is a separate
	 * check. A 25-character name can satisfy the pattern and still exceed it.
	 */
	public static int FESA_CLASS_NAME_MAXLENGTH = 24;
	public static String FESA_DEPLOY_NAME_PATTERN = "([A-Z])([A-Z]|[a-z]|[0-9]|[_])*";
	
	// INFORMATION MESSAGE
	
	public static String DOCUMENT_VALID = "DOCUMENT_VALID";
	/**
	 * As with DOCUMENT_VALID, every value in this information block repeats its own constant name
	 * exactly. Renaming a constant therefore leaves its key string unchanged unless the literal is
	 * edited too.
	 */
	public static String DOCUMENT_INVALID = "DOCUMENT_INVALID";
	public static String PROJECT_CREATED = "PROJECT_CREATED";
	public static String FESA_VERSION_ADDED = "FESA_VERSION_ADDED";
	public static String FESA_CONSOLE = "FESA_CONSOLE";
	public static String PROMOTION_WAS_SUCCESSFULLY = "PROMOTION_WAS_SUCCESSFULLY";
	public static String FESA_CLASS_STORED_SUCCESSFULLY = "FESA_CLASS_STORED_SUCCESSFULLY";
	public static String FESA_FACADE_ADDED_SUCCESFULLY = "FESA_FACADE_ADDED_SUCCESFULLY";
	public static String PROJECT_IN_CVS = "PROJECT_IN_CVS";
	public static String INSTANCE_EXISTS = "INSTANCE_EXISTS";
	public static String SOURCE_CODE_COMPLETED = "SOURCE_CODE_COMPLETED";
	public static String INSTANCE_CREATED = "INSTANCE_CREATED";
	public static String CLASS_CREATED = "CLASS_CREATED";
	public static String DEPLOYMENT_GENERATED = "DEPLOYMENT_GENERATED";
	public static String DELIVERED_SUCCESSFULLY = "DELIVERED_SUCCESSFULLY";
	public static String DEPLOYUNIT_DELIVERED_SUCCESSFULLY = "DEPLOYUNIT_DELIVERED_SUCCESSFULLY";
	public static String RESTART_ECLIPSE = "RESTART_ECLIPSE";
	public static String FEC_CREATED = "FEC_CREATED";
	public static String DEPLOY_UNIT_CREATED = "DEPLOY_UNIT_CREATED";
	
	public static String CLASS_RETROFIT = "CLASS_RETROFIT";
	public static String CLASS_RENAME_UNSUCCESSFUL = "CLASS_RENAME_UNSUCCESSFUL";
	
	public static String FESA_DOCUMENT_CONTAINS_ERRORS = "FESA_DOCUMENT_CONTAINS_ERRORS";
	
	// WIZARDS MESSAGES
	
	public static String ADD_FILE_WIZARD_TITLE = "ADD_FILE_WIZARD_TITLE";
	/**
	 * Wizard values likewise equal their constant names, and they mostly come in _TITLE and
	 * _DESCRIPTION pairs.
	 */
	public static String ADD_FILE_WIZARD_DESCRIPTION = "ADD_FILE_WIZARD_DESCRIPTION";
	public static String SELECT_CPU_TITLE = "SELECT_CPU_TITLE";
	public static String SELECT_CPU_DESCRIPTION = "SELECT_CPU_DESCRIPTION";
	public static String SELECT_ACC_TITLE = "SELECT_ACC_TITLE";
	public static String SELECT_ACC_DESCRIPTION = "SELECT_ACC_DESCRIPTION";	
	public static String DEPLOYUNIT_ERROR_WIZARD = "DEPLOYUNIT_ERROR_WIZARD";
	public static String PROJECT_NOT_SELECTED = "PROJECT_NOT_SELECTED";
	public static String CLASS_NOT_SELECTED = "CLASS_NOT_SELECTED";
	public static String FOLDER_NOT_SELECTED = "FOLDER_NOT_SELECTED";
	public static String CREATE_SELECT_PROJECT_TITLE = "CREATE_SELECT_PROJECT_TITLE";
	public static String CREATE_SELECT_PROJECT_DESCRIPTION = "CREATE_SELECT_PROJECT_DESCRIPTION";
	public static String SELECT_CONTAINER_TITLE = "SELECT_CONTAINER_TITLE";
	public static String SELECT_CONTAINER_DESCRIPTION = "SELECT_CONTAINER_DESCRIPTION";
	public static String SELECT_FEC_TITLE = "SELECT_FEC_TITLE";
	public static String SELECT_FEC_DESCRIPTION = "SELECT_FEC_DESCRIPTION";
	public static String SELECT_FESA_CLASS_TITLE = "SELECT_FESA_CLASS_TITLE";
	public static String SELECT_FESA_CLASS_DESCRIPTION = "SELECT_FESA_CLASS_DESCRIPTION";
	public static String SELECTION_FILE_TITLE = "SELECTION_FILE_TITLE";
	public static String SELECTION_FILE_DESCRIPTION = "SELECTION_FILE_DESCRIPTION";
	public static String SELECT_DESIGN_TEMPLATE_TITLE = "SELECT_DESIGN_TEMPLATE_TITLE";
	public static String SELECT_DESIGN_TEMPLATE_DESCRIPTION = "SELECT_DESIGN_TEMPLATE_DESCRIPTION";
	public static String SELECT_PROJECTNATURE_TITLE = "SELECT_PROJECTNATURE_TITLE";
	public static String SELECT_PROJECTNATURE_DESCRIPTION = "SELECT_PROJECTNATURE_DESCRIPTION";
	public static String SELECT_FESA_VERSION_TITLE = "SELECT_FESA_VERSION_TITLE";
	public static String SELECT_FESA_VERSION_DESCRIPTION = "SELECT_FESA_VERSION_DESCRIPTION";	
	public static String SELECT_VERSION_TITLE = "SELECT_VERSION_TITLE";
	public static String SELECT_VERSION_DESCRIPTION = "SELECT_VERSION_DESCRIPTION";
	public static String NEW_PROJECT_TITLE = "NEW_PROJECT_TITLE";
	public static String NEW_PROJECT_DESCRIPTION = "NEW_PROJECT_DESCRIPTION";
	public static String UPDATE_FESA_VERSION_TITLE = "UPDATE_FESA_VERSION_TITLE";
	public static String UPDATE_FESA_VERSION_DESCRIPTION = "UPDATE_FESA_VERSION_DESCRIPTION";
	public static String UPDATE_FESA_VERSION_SAME_VERSION = "UPDATE_FESA_VERSION_SAME_VERSION";
	public static String NEW_DESIGN_TITLE = "NEW_DESIGN_TITLE";
	public static String NEW_DESIGN_DESCRIPTION = "NEW_DESIGN_DESCRIPTION";
	public static String NEW_FEC_TITLE = "NEW_FEC_TITLE";
	public static String NEW_FEC_DESCRIPTION = "NEW_FEC_DESCRIPTION";
	public static String NEW_DEPLOY_UNIT_TITLE = "NEW_DEPLOY_UNIT_TITLE";
	public static String NEW_DEPLOY_UNIT_DESCRIPTION = "NEW_DEPLOY_UNIT_DESCRIPTION";
	
	// FIELD MESSAGES
	
	public static String CONTAINER_NOT_SPECIFIED = "CONTAINER_NOT_SPECIFIED";
	/**
	 * Field message values equal their constant names from here through FESA_NAVIGATOR_NO_INPUT.
	 * The marker ids and colors that follow do not keep that rule.
	 */
	public static String CONTAINER_NOT_EXIST = "CONTAINER_NOT_EXIST";
	public static String CONTAINER_NOT_WRITABLE = "CONTAINER_NOT_WRITABLE";
	public static String CONTAINER_NOT_SELECTED = "CONTAINER_NOT_SELECTED";
	public static String FILE_NAME_NOT_SPECIFIED = "FILE_NAME_NOT_SPECIFIED";
	public static String FILE_NAME_NOT_VALID = "FILE_NAME_NOT_VALID";
	public static String FILE_EXTENSION_NOT_VALID = "FILE_EXTENSION_NOT_VALID";
	public static String CONTAINER_MUST_BE_FOLDER = "CONTAINER_MUST_BE_FOLDER";
	public static String CONTAINER = "CONTAINER";
	public static String BROWSE = "BROWSE";
	public static String SELECT_NEW_CONTAINER = "SELECT_NEW_CONTAINER";
	public static String GENERATE_SOURCE_CODE = "GENERATE_SOURCE_CODE";
	public static String IMPORT_SOURCE_CODE = "IMPORT_SOURCE_CODE";
	public static String SYNCHRONIZE_SOURCE_CODE = "SYNCHRONIZE_SOURCE_CODE";
	public static String SELECT_FEC_NAME = "SELECT_FEC_NAME";
	public static String CLASSES = "CLASSES";
	public static String ACCESS_OPTIONS = "ACCESS_OPTIONS";
	public static String READ_ONLY = "READ_ONLY";
	public static String LIMITED_ACCESS = "LIMITED_ACCESS";
	public static String FULL_ACCESS = "FULL_ACCESS";
	public static String CREATOR_ACCESS = "CREATOR_ACCESS";
	public static String FILE_NAME = "FILE_NAME";
	public static String SELECT_VERSION = "SELECT_VERSION";
	public static String CREATE_NEW_PROJECT = "CREATE_NEW_PROJECT";
	public static String EXISTING_PROJECT = "EXISTING_PROJECT";
	public static String CREATE_FROM_EXISTING_VERSION = "CREATE_FROM_EXISTING_VERSION";
	public static String ADD_NAME = "ADD_NAME";
	public static String LINUX_TOOLCHAIN_NOT_EXISTING = "LINUX_TOOLCHAIN_NOT_EXISTING";
	public static String FESA_NAVIGATOR_NO_INPUT = "FESA_NAVIGATOR_NO_INPUT";
	/**
	 * Dotted marker type ids, kept distinct from the message keys around them.
	 */
	public static String FESA_PROBLEM_MARKER = "cern.fesa.problemmarker";
	public static String FESA_ELEMENT_MARKER = "cern.fesa.elementmarker";
	/**
	 * RGB only holds red, green and blue components, each from 0 to 255, and owns no OS resource.
	 * A shared static instance therefore needs no disposing, although an SWT Color built from it
	 * does.
	 */
	public static RGB HIGHLIGHT_COLOR = new RGB(219, 156, 237);
	public static RGB ERROR_COLOR = new RGB(255, 99, 71);
	public static RGB WHITE = new RGB(255, 255, 255);
	
	// PREFERENCES
	
	public static String EXPERT_SAVE_PREFERENCES = "EXPERT_SAVE_PREFERENCES";
	public static String EXPERT_DONTGENERATE_SOUCRES = "EXPERT_DONTGENERATE_SOUCRES";
	public static String EXPERT_DONTCOMPILE_SOURCES = "EXPERT_DONTCOMPILE_SOURCES";
	public static String EXPERT_DONTCHECKREPOSITORY = "EXPERT_DONTCHECKREPOSITORY";
	public static String EXPERT_ALLOWBROKENCLASSTEMPLATES = "EXPERT_ALLOWBROKENCLASSTEMPLATES";
	
	/**
	 * Valued with its own name, like the message keys above.
	 */
	public static String UNSAVED_CHANGES = "UNSAVED_CHANGES";
}
