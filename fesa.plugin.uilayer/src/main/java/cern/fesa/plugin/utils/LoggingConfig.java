/*
 * Keeps the log4j root level and a log directory in step with an Eclipse preference store. Levels
 * are passed around as indexes into a fixed FATAL-to-TRACE table, and the preferences store those
 * indexes. setDefaultLogConfig registers the home directory and INFO as defaults. configure then
 * applies the stored values, loads the XML configuration and attaches a FesaPluginAppender.
 */
package cern.fesa.plugin.utils;

import cern.fesa.plugin.core.FesaPluginAppender;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.jface.preference.IPreferenceStore;

public class LoggingConfig {

    private static final String HOME_DIR_SYS_PROP = "user.home";
    private static final String LOG_DIRECTORY_PROP = "fesaLog.directory";
    private static final String LOG_LEVEL_PROP = "fesaLog.level";

    /**
     * Runs parallel to LOG_LEVELS: entry i names level i, so a position picked from this list is a
     * valid index for setLogLevel.
     */
    private static final String[] LOG_LEVEL_STRINGS = {
        Level.FATAL.toString(),
        Level.ERROR.toString(),
        Level.WARN.toString(),
        Level.INFO.toString(),
        Level.DEBUG.toString(),
        Level.TRACE.toString()
    };

    private static final Level[] LOG_LEVELS = {
        Level.FATAL,
        Level.ERROR,
        Level.WARN,
        Level.INFO,
        Level.DEBUG,
        Level.TRACE
    };

    /**
     * Index 3 is INFO in LOG_LEVELS.
     */
    private static final int DEFAULT_LEVEL = 3;
    
    public String[] getLevelsAsString() {
        
        return LOG_LEVEL_STRINGS;
    }

    public void setLogLevel(int logLevel) {
        // logLevel must lie in 0..5; any other value throws ArrayIndexOutOfBoundsException and
        // leaves the level unchanged.
        Logger.getRootLogger().setLevel(LOG_LEVELS[logLevel]);
    }

    public void setLogLevel(int logLevel, IPreferenceStore prefs) {
        prefs.setValue(LOG_LEVEL_PROP, logLevel);
        setLogLevel(logLevel);
    }

    public void setLogDirectory(String aDirectory, IPreferenceStore prefs) {
        prefs.setValue(LOG_DIRECTORY_PROP, aDirectory);
        setLogDirectory(aDirectory);
    }

    public void setLogDirectory(String aDirectory) {
        System.setProperty(LOG_DIRECTORY_PROP, aDirectory);
    }

    public String getLogDirectory(){
        return System.getProperty(LOG_DIRECTORY_PROP, "");
    }

    public void configure(URL url, IPreferenceStore prefs){
        
        String logDir= prefs.getString(LOG_DIRECTORY_PROP);
        // Set before parsing, because log4j substitutes system properties while it reads the XML.
        setLogDirectory(logDir);
        DOMConfigurator.configure(url);
        Logger.getRootLogger().addAppender(new FesaPluginAppender());
        
        // Applied after the XML, so the stored level overrides any root level the file sets.
        int logLevel = prefs.getInt(LOG_LEVEL_PROP);
        setLogLevel(logLevel);
    }

    public int getLevelIndex() {
        Level currentLevel = Logger.getRootLogger().getLevel();
        for (int i=0; i <  LOG_LEVELS.length; i++) {
            if (currentLevel.equals(LOG_LEVELS[i])) {
                return i;
            }
        }
        // Levels missing from the table, such as ALL or OFF, map to 0 (FATAL); with the root at
        // DEBUG the loop returns 4.
        return 0;
    }

    public void setDefaultLogConfig(IPreferenceStore prefs){
        
        String dir = System.getProperty(HOME_DIR_SYS_PROP);
        prefs.setDefault(LOG_DIRECTORY_PROP, dir);
        setLogDirectory(dir);
        setLogLevel(DEFAULT_LEVEL);
        prefs.setDefault(LOG_LEVEL_PROP, DEFAULT_LEVEL);
    }
}
