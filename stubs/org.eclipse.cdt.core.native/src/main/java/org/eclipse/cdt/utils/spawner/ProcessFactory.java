/* Stand-in for the class of the same name in CDT's org.eclipse.cdt.core.native bundle, which no registry serves. */
package org.eclipse.cdt.utils.spawner;

import java.io.File;
import java.io.IOException;

/** Minimal pure-Java stand-in: launches processes with java.lang.Runtime. */
public class ProcessFactory {
    private static final ProcessFactory INSTANCE = new ProcessFactory();
    public static ProcessFactory getFactory() { return INSTANCE; }
    public Process exec(String cmd) throws IOException { return Runtime.getRuntime().exec(cmd); }
    public Process exec(String[] cmdarray) throws IOException { return Runtime.getRuntime().exec(cmdarray); }
    public Process exec(String[] cmdarray, String[] envp) throws IOException { return Runtime.getRuntime().exec(cmdarray, envp); }
    public Process exec(String cmd, String[] envp) throws IOException { return Runtime.getRuntime().exec(cmd, envp); }
    public Process exec(String cmd, String[] envp, File dir) throws IOException { return Runtime.getRuntime().exec(cmd, envp, dir); }
    public Process exec(String[] cmdarray, String[] envp, File dir) throws IOException { return Runtime.getRuntime().exec(cmdarray, envp, dir); }
}
