package com.ixlatra.desktop.utils;

import com.renrilin.io.FileUtility;
import com.renrilin.os.CommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for managing the backup application properties.
 * <p>
 * 1) Application properties, loaded from the bundled conf/[app].properties file, the argument 'config'
 * properties file and the partner properties file. Properties passed in as arguments are kept separately
 * and take precedence in {@link #getProperty(String)}.
 * <p>
 * {@link #setProperty(String, String)} and {@link #remove(Object)} are overridden to keep the user
 * properties in step with the application properties. {@link #setDefault(String, String)} only changes
 * the application properties.
 * <p>
 * 2) User properties, which are what the user has changed. These are stored in the my.[app].properties
 * file, next to the argument 'config' file if one was given, otherwise in conf/ when that file is writable,
 * or else in the user library folder of the application.
 * <p>
 * {@link #setPropertyAndStore(String, String)} sets a property and stores the user properties.
 * {@link #store()} saves the user properties.
 */
public abstract class AppProperties extends Properties {
    /** Explicitly set the serialzation value */
    private static final long serialVersionUID = -1258788449142776608L;
    private static final Logger log = Logger.getLogger(AppProperties.class.getName());
    private static final String LOG_PROPERTIES_FILE = "logPropertiesFile";
    private static final String DEFAULT_LOG_PROPERTIES_FILE = "conf/my.log.properties";
    private static final String LOG_FILE = "logFile";
    private static final String PARTNER_PROPERTIES_PREFIX = "partner.";
    private static final String MY_PROPERTIES_PREFIX = "my.";
    private static final String DEFAULT_CONF_PATH = "conf";

    protected final String name;
    protected final String appPath;
    /** name of my.appConfig.properties file (user specified config or default) */
    protected String myPropertiesFilename;
    /** user specified properties. */
    protected final Properties myProperties = new Properties();
    /** command line argument properties. */
    protected final Properties argProperties = new Properties();

    /**
     * <pre>
     *  - loadDefaults()
     *  - Locate 'dir' argument and appPath
     *  - Locate 'config' argument and select name, confPath and myPropertiesFilename
     *  - Load the bundled [defaultName].properties
     *  - Load argument 'config' properties file.
     *  - Load partner properties file, if it exists.
     *  - Copy argProps into the argument properties.
     * </pre>
     *
     * @param argProps
     */
    public AppProperties(final Properties argProps) {
        // This runs before appPath and name are assigned, so a subclass's loadDefaults sees them
        // as null.
        loadDefaults();

        // determine the application path
        final String path = argProps.getProperty("dir");
        if (LangUtils.hasValue(path)) {
            this.appPath = FileUtility.fixSeparators(path);
        } else {
            final String userDir = System.getProperty("user.dir");
            this.appPath = FileUtility.fixSeparators(userDir);
        }

        String argFilename = argProps.getProperty("config");
        String confPath;
        // Example: with config=conf/backup.properties and appPath /opt/app, argFilename becomes
        // /opt/app/conf/backup.properties, confPath /opt/app/conf, myPropertiesFilename
        // /opt/app/conf/my.backup.properties and name backup. The index - 1 drops the separator
        // before the file name.
        if (LangUtils.hasValue(argFilename)) {
            argFilename = getAbsolutePath(argFilename);
            final File my = new File(argFilename);
            final String fullname = my.getName();
            final int index = argFilename.lastIndexOf(fullname);
            confPath = argFilename.substring(0, index - 1);
            this.myPropertiesFilename = confPath + "/" + AppProperties.MY_PROPERTIES_PREFIX + fullname;
            final int stripPropsIndex = fullname.indexOf(".properties");
            // The check is > 0 rather than >= 0, so a file named just ".properties" keeps its
            // whole name.
            if (stripPropsIndex > 0) {
                this.name = fullname.substring(0, stripPropsIndex);
            } else {
                this.name = fullname;
            }
        } else {
            // Without a config argument, myPropertiesFilename stays null until loadMyProperties
            // chooses a location.
            confPath = AppProperties.DEFAULT_CONF_PATH;
            this.name = getDefaultName();
        }

        // load the bundled properties
        load(AppProperties.DEFAULT_CONF_PATH + "/" + getDefaultName() + ".properties");
        // load the argument 'config' properties file
        if (argFilename != null) {
            load(argFilename);
        }
        // load the partner specific properties
        final String partnerPropsFilename = confPath + "/" + AppProperties.PARTNER_PROPERTIES_PREFIX
                + getDefaultName() + ".properties";
        // do not force the file to exist
        load(partnerPropsFilename, false);

        // set properties from command line arguments -- these take precedent
        PropertiesUtil.setFromAnother(this.argProperties, argProps);
    }

    /**
     * @return The properties submitted as command line arguments to this application.
     */
    public Properties getArgumentProperties() {
        return this.argProperties;
    }

    /**
     * If user properties file is undefined (user specified config or default),
     * set it to this file. Load the properties from this file.
     */
    public void loadMyProperties() {
        // A location is chosen only when no config argument set one. conf/ is used only if
        // my.[app].properties already exists there and is writable; otherwise the user library
        // folder is used.
        if (!LangUtils.hasValue(this.myPropertiesFilename)) {
            final String confPath;
            if (isConfExistsAndWritable()) {
                confPath = getAbsolutePath(AppProperties.DEFAULT_CONF_PATH);
            } else {
                confPath = CommonFolders.getUserLibrary(getAppName());
            }
            this.myPropertiesFilename = confPath + "/" + AppProperties.MY_PROPERTIES_PREFIX + getDefaultName()
                    + ".properties";

            // create the directory for the conf files if necessary
            FileUtility.mkdirs(new File(confPath));
        }

        // User properties are loaded twice: into this object, where they override application
        // values, and into myProperties, which is all that store() writes back.
        load(this.myPropertiesFilename, false);
        // also keep a separate copy of the user properties, which is what gets stored
        PropertiesUtil.load(this.myPropertiesFilename, this.myProperties, false);
    }

    abstract protected String getAppName();

    /**
     * Load application defaults as defined in the application of subclass.
     */
    abstract protected void loadDefaults();

    /**
     * Hook for custom properties; none by default.
     *
     * @return null
     */
    protected String getCustomProperties() {
        return null;
    }

    @Override
    public String getProperty(final String key) {
        // Argument properties always win. A value set later with setProperty is stored but not
        // returned while an argument with the same key exists.
        String result = this.argProperties.getProperty(key);
        if (result == null) {
            result = super.getProperty(key);
        }
        return result;
    }

    public String getAppPath() {
        return this.appPath;
    }

    /**
     * @return The name of the application.
     */
    abstract protected String getDefaultName();

    /**
     * Check if the default user configuration file exists and is writable.
     */
    private boolean isConfExistsAndWritable() {
        final String filename = AppProperties.DEFAULT_CONF_PATH + "/" + AppProperties.MY_PROPERTIES_PREFIX
                + getDefaultName() + ".properties";
        final File myPropsFile = new File(getAbsolutePath(filename));
        final boolean exists = myPropsFile.exists() && myPropsFile.canWrite();
        return exists;
    }

    public String getAbsolutePath(final String path) {
        String absolutePath = path;
        if (LangUtils.hasValue(absolutePath)) {
            absolutePath = FileUtility.fixSeparators(absolutePath);
            final File file = new File(absolutePath);
            if (!file.isAbsolute()) {
                absolutePath = this.appPath + "/" + absolutePath;
            }
        }
        return absolutePath;
    }

    public void load(final String filename) {
        load(filename, true);
    }

    public void load(final String filename, final boolean required) {
        PropertiesUtil.load(filename, this, required);
    }

    /**
     * get the absolute path represented by the property. If the path in the property is not fully
     * qualified, fully qualify it using the appPath
     */
    protected String getPathProperty(final String key, final String def) {
        // A relative value is resolved against appPath. A null value with a null default stays
        // null.
        final String path = getProperty(key, def);
        return getAbsolutePath(path);
    }

    public void setFromAnother(final Properties another) {
        PropertiesUtil.setFromAnother(this, another);
    }

    /**
     * Set the property and call {@link #store()} to store the setting to the user config
     */
    public Object setPropertyAndStore(final String name, final String value) {
        final Object previous = setProperty(name, value);
        store();
        return previous;
    }

    /**
     * Set the property only at the application level, not in the user properties.
     *
     * If the new value has no content, the property is removed.
     */
    public synchronized Object setDefault(final String key, final String value) {
        // An empty or null value removes the key at the application level only. A user value in
        // myProperties is left alone and is still written by store().
        if (!LangUtils.hasValue(value)) {
            return super.remove(key);
        } else {
            return super.setProperty(key, value);
        }
    }

    /**
     * Set the user property in myProperties and also update the application level properties.
     */
    @Override
    public synchronized Object setProperty(final String key, final String value) {
        // An empty or null value removes the key from both levels through the overridden remove.
        if (!LangUtils.hasValue(value)) {
            return remove(key);
        } else {
            this.myProperties.setProperty(key, value);
            return super.setProperty(key, value);
        }
    }

    /**
     * Remove the user property in myProperties and also update the application level properties.
     */
    @Override
    public synchronized Object remove(final Object key) {
        this.myProperties.remove(key);
        return super.remove(key);
    }

    /**
     * Save properties to the MyProperties filename.
     */
    public void store() {
        try {
            // A relative myPropertiesFilename is resolved against appPath, not the working
            // directory. A write failure is logged, not thrown.
            try (final OutputStream out = new FileOutputStream(getAbsolutePath(this.myPropertiesFilename))) {
                this.myProperties.store(out, null);
            }
        } catch (final IOException e) {
            AppProperties.log.log(Level.WARNING, "Unable to save properties " + e.getMessage(), e);
        }
    }

    public void log() {
        AppProperties.log.config("**** APPLICATION PROPERTIES ****");
        AppProperties.log.config("AppProperties.name=" + this.name);
        AppProperties.log.config("AppProperties.appPath=" + this.appPath);
        AppProperties.log.config("AppProperties.myPropertiesFilename=" + this.myPropertiesFilename);

        // Names are sorted for stable log output. Values go through getProperty, so argument
        // overrides show here.
        final List<String> names = new ArrayList<>();
        final Enumeration<?> e = propertyNames();
        while (e.hasMoreElements()) {
            final String name = (String) e.nextElement();
            names.add(name);
        }
        Collections.sort(names);
        for (final String name : names) {
            final String value = getProperty(name);
            AppProperties.log.config(name + "=" + value);
        }
    }

    /**
     * @return Absolute path to the log file.
     */
    public String getLogFilename() {
        return getPathProperty(AppProperties.LOG_FILE, null);
    }

    /**
     * Set the log file property.
     */
    public void setLogFilename(final String logfile) {
        setProperty(AppProperties.LOG_FILE, logfile);
    }

    /**
     * @return Absolute path to the log properties file.
     */
    public String getLogPropertiesFile() {
        // The default, conf/my.log.properties, is resolved against appPath like any relative
        // value.
        return getPathProperty(AppProperties.LOG_PROPERTIES_FILE, AppProperties.DEFAULT_LOG_PROPERTIES_FILE);
    }

}
