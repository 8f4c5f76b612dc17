/*
 * Typed access to the desktop UI settings kept by the AppProperties base. The getters parse stored
 * strings and fall back to defaults or zero when parsing fails. The most recently constructed
 * instance is shared through getInstance. Window bounds are stored as a four-item list, and each
 * setter that changes a persisted value calls store() right away. The lockSize setting disables
 * both reading and writing of the window bounds.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DesktopProperties extends AppProperties {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(DesktopProperties.class.getName());

    private static final String NAME = "ui";
    /**
     * Held in memory only and never persisted; once set, getShowWelcome returns false for the rest
     * of the session.
     */
    private boolean welcomeShown = false;

    // Self ref
    private static DesktopProperties self;

    /**
     * The assert only fires when assertions are enabled; otherwise this returns null if no
     * instance has been constructed yet.
     */
    public static DesktopProperties getInstance() {
        assert (self != null) : "Unable to get DesktopProperties, instance not created yet.";
        return self;
    }

    /**
     * Each construction replaces the shared instance returned by getInstance.
     */
    public DesktopProperties(final Properties argProps) {
        super(argProps);

        // Self ref
        self = this;
    }

    @Override
    protected String getDefaultName() {
        return NAME;
    }

    @Override
    protected String getAppName() {
        return "LorbeTec";
    }

    public String getServiceHost() {
        return getProperty(DesktopProperty.SERVICE_HOST, DesktopProperty.Default.SERVICE_HOST);
    }

    /**
     * The default is parsed first so it survives a bad configured value: a stored "abc" logs a
     * warning and returns 4243.
     */
    public int getServicePort() {
        int corePort = Integer.parseInt(DesktopProperty.Default.SERVICE_PORT);
        try {
            corePort = Integer.parseInt(getProperty(DesktopProperty.SERVICE_PORT, DesktopProperty.Default.SERVICE_PORT));
        } catch (final NumberFormatException nfe) {
            log.warning("invalid core port specified! - " + getProperty(DesktopProperty.SERVICE_PORT) + " defaulting to "
                    + DesktopProperty.Default.SERVICE_PORT);
        }
        return corePort;
    }

    /**
     * A non-numeric value yields 0, not the default: a stored "1s" returns 0. The pollerName
     * argument does not affect the result.
     */
    public long getPollerPeriod(final String pollerName) {

        long period = 0;

        try {
            period = Long.parseLong(getProperty(DesktopProperty.POLLER_PERIOD, DesktopProperty.Default.POLLER_PERIOD));
        } catch (final NumberFormatException nfe) {
            log.warning("Bad pollerPeriod number format: " + getProperty(DesktopProperty.POLLER_PERIOD));
        }

        return period;

    }

    public long getConnectRetryDelay() {

        long delay = 0;

        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_DELAY, DesktopProperty.Default.CONNECT_RETRY_DELAY));
        } catch (final NumberFormatException nfe) {
            log.warning("Bad connectRetryDelay number format: " + getProperty(DesktopProperty.CONNECT_RETRY_DELAY));
        }

        return delay;
    }

    /**
     * Returns a count despite the local being named delay; a non-numeric value gives 0.
     */
    public long getConnectRetryAttempts() {

        long delay = 0;

        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopProperty.Default.CONNECT_RETRY_ATTEMPTS));
        } catch (final NumberFormatException nfe) {
            log.warning("Bad connectRetryAttempts number format: " + getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS));
        }

        return delay;
    }

    /**
     * Boolean.valueOf treats anything other than "true", ignoring case, as false, so a malformed
     * value leaves the size unlocked.
     */
    public boolean isLockSize() {
        final String value = getProperty(DesktopProperty.LOCK_SIZE, DesktopProperty.Default.LOCK_SIZE);
        return Boolean.valueOf(value);
    }

    /**
     * Shown only on Windows with an English default locale, and never again once setWelcomeShown
     * has been called in this session.
     */
    public boolean getShowWelcome() {
        String lang = Locale.getDefault().getLanguage();
        if (SystemProperties.isOs(Os.Windows) && lang.equals("en")) {
            if (welcomeShown) {
                return false;
            }
            String showWelcomeString = getProperty(DesktopProperty.SHOW_WELCOME, DesktopProperty.Default.SHOW_WELCOME);
            return Boolean.valueOf(showWelcomeString);
        } else {
            return false;
        }
    }
    
    public void setWelcomeShown() {
        welcomeShown = true;
    }

    /**
     * Returns null when the size is locked, the property is empty, the list has fewer than four
     * entries, or any of the first four is not an integer. Entries past the fourth are ignored.
     */
    public Rectangle getWindowRectangle() {
        Rectangle rect = null;
        final String prop = getProperty(DesktopProperty.WINDOW);
        if (!isLockSize() && LangUtils.hasValue(prop)) {
            List list = LangUtils.toList(prop);
            if (list.size() >= 4) {
                try {
                    final int x = Integer.parseInt((String) list.get(0));
                    final int y = Integer.parseInt((String) list.get(1));
                    final int w = Integer.parseInt((String) list.get(2));
                    final int h = Integer.parseInt((String) list.get(3));
                    rect = new Rectangle(x, y, w, h);
                } catch (final NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to read '" + DesktopProperty.WINDOW + "' property, window=" + prop + ". "
                            + e.getMessage(), e);
                }
            }
        }
        return rect;
    }

    /**
     * Writes x, y, width, height in the order getWindowRectangle reads them, then saves the file
     * at once.
     */
    public void setWindowRectangle(final Point position, final Point size) {
        // Don't write when locked
        if (isLockSize()) {
            return;
        }

        Collection c = Arrays.asList(new Integer[] { position.x, position.y, size.x, size.y });
        String list = LangUtils.toString(c);
        setProperty(DesktopProperty.WINDOW, list);

        // Write out the properties file
        store();
    }
    
    public String getLocale () {
        String locale = getProperty(DesktopProperty.LOCALE);
        return locale;
    }
    
    /**
     * An empty or null locale removes the key instead of storing a blank, so the setting goes back
     * to unset.
     */
    public void setLocale(String locale) {
        if (LangUtils.hasValue(locale)) {
            setProperty(DesktopProperty.LOCALE, locale);
        } else {
            remove(DesktopProperty.LOCALE);
        }
        store();
    }

    /**
     * Only these five keys get defaults here; the window, host, port, lock and locale getters pass
     * their defaults explicitly or have none.
     */
    @Override
    protected void loadDefaults() {
        setDefault(DesktopProperty.COMPUTER_ID, DesktopProperty.Default.COMPUTER_ID);
        setDefault(DesktopProperty.POLLER_PERIOD, DesktopProperty.Default.POLLER_PERIOD);
        setDefault(DesktopProperty.CONNECT_RETRY_DELAY, DesktopProperty.Default.CONNECT_RETRY_DELAY);
        setDefault(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopProperty.Default.CONNECT_RETRY_ATTEMPTS);
        setDefault(DesktopProperty.SHOW_WELCOME, DesktopProperty.Default.SHOW_WELCOME);
    }

    // Accessors

    public String getLibraryPath() {
        // The key is a literal absent from DesktopProperty, and it falls back to "lib" when not
        // set.
        return getProperty("libraryPath", "lib");
    }

}
