package cern.fesa.plugin.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * 
 * Only cpp, h, xml, xsd, design, deploy, instance, specific, docs and html files are accepted.
 * 
 */
public class FileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// The whole name must match, so "a.cpp.bak" is rejected; the check is case sensitive, so
		// "A.CPP" is rejected too.
		return Pattern.matches(".*\\.(cpp|h|xml|xsd|design|deploy|instance|specific|docs|html)", name);
	}

}
