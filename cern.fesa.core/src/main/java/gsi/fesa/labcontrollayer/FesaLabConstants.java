/*
 * Lab constants: the class states used in delivery paths, the expert flags, and the preference
 * keys (also system-property names) of the install group and the deliver command with their
 * defaults.
 */
package gsi.fesa.labcontrollayer;

public class FesaLabConstants {

	public static final String FESA_INSTALL_GROUP_PREF = "fesa.install.group";

	public static final String FESA_INSTALL_GROUP = "users";

	public static final String FESA_DELIVER_COMMAND_PREF = "fesa.deliver.command";

	public static final String FESA_DELIVER_CMD = System.getProperty("user.home") + "/fesa/bin/fesa-deliver";

	public static final String FESA_STATE_OPERATIONAL = "operational";

	public static final String FESA_STATE_DEVELOPMENT = "development";

	/** Expert flag: do not generate source code during delivery */
	public static boolean FESA_DONTGENERATE = false;

	/** Expert flag: do not compile source code during delivery */
	public static boolean FESA_DONTCOMPILE = false;

	/** Expert flag: do not check the repository during delivery */
	public static boolean FESA_DONTCHECKREPOSITORY = false;

	private FesaLabConstants() {
	}
}
