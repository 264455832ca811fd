/* Stand-in for the class of the same name in CDT's org.eclipse.cdt.core.native bundle, which no registry serves. */
package org.eclipse.cdt.utils.spawner;

import java.util.Map;
import java.util.Properties;

/** Minimal pure-Java stand-in reading the environment with System.getenv(). */
public class EnvironmentReader {
    public static Properties getEnvVars() {
        Properties p = new Properties();
        for (Map.Entry<String, String> e : System.getenv().entrySet()) p.setProperty(e.getKey(), e.getValue());
        return p;
    }
    public static String getEnvVar(String name) { return System.getenv(name); }
    public static String[] getRawEnvVars() {
        return System.getenv().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }
}
