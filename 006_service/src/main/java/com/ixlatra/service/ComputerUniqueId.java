/*
 * Keeps this computer's numeric identity and optional email and organisation name in static
 * fields, read from and written to identity properties files. load must run first: it fills the
 * fields from a dev-config value, an explicit identity file or per-OS locations, and on Windows it
 * moves a registry entry into a file. The getters assert that load has run, and getGuid generates
 * an id when none was found. save writes the fields back to the same kinds of locations, and clean
 * deletes them.
 */
package com.ixlatra.service;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * A static way to store and retrieve the computer unique id (long)
 *
 */
public class ComputerUniqueId {

    private final static Logger log = Logger.getLogger(ComputerUniqueId.class.getName());

    /** value={@value} */
    private static final String REGISTRY_PATH = "SOFTWARE/LorbeTec/Identity";

    /** value={@value} */
    private static final String FILENAME = ".identity";

    /** The preferred Windows location. */
    private static final String[] WINDOWS_LOCATIONS =
        new String[] { CommonFolders.getCommonData("LorbeTec") };

    /** The preferred Macintosh location. */
    private static final String[] MAC_LOCATIONS = new String[] { "/Library/LorbeTec" };

    /** The preferred Linux location. */
    private static final String[] LINUX_LOCATIONS = new String[] { "/var/lib/lorbetec" };

    /** The preferred Linux home-based location. value={@value} */
    private static final String LINUX_HOME_LOCATION = ".lorbetec";

    /** The preferred Solaris location. */
    private static final String[] SOLARIS_LOCATIONS = new String[] { "/var/lib/lorbetec" };

    private static boolean loaded = false;

    private static Long guid;

    private static String email;

    private static String orgName;

    /**
     * Attempt to read the Unique id from the various system property locations.
     */
    public static void load(final long myPreviousGuid, final String devId, final String idFile) {
        // A positive previous id is set first and wins over any file value, because
        // readFromProperties only assigns the id while it is still null.
        if (myPreviousGuid > 0) {
            guid = myPreviousGuid;
        }
        try {
            // Set before any lookup, so the getters' asserts pass even if loading later fails.
            loaded = true;

            boolean dev = SystemProperties.isDevEnvSpecified();
            // The dev override applies only when no previous id was given; whatever it yields, the
            // method returns without touching disk.
            if (dev && guid == null && LangUtils.hasValue(devId)) {
                // "NEW" leaves the id null, so the next getGuid call generates a fresh one.
                if (devId.equalsIgnoreCase("NEW")) {
                    log.info("GUID cleared!");
                    return;
                }
                try {
                    guid = Long.parseLong(devId);
                    log.info("GUID from config! guid=" + guid);
                } catch (NumberFormatException e) {
                    // A value that is not a number is parsed as a properties string; if nothing
                    // parses, the id stays null.
                    Properties props = AppUtil.fromString(devId);
                    if (props.size() != 0) { // it parsed
                        readFromProperties(props);
                        log.info("GUID from config! guid=" + guid);
                    }
                }
                return;
            }

            // An explicit identity file replaces all OS locations, and the method returns even if
            // the file gave no id.
            if (LangUtils.hasValue(idFile)) {
                readFromDisk(idFile);
                log.info("GUID from config identityFile! guid=" + guid);
                return;
            }

            // Check known locations
            if (SystemProperties.isOs(Os.Windows)) {
                // A valid file ends the search, so the registry is then left untouched.
                for (final String location : WINDOWS_LOCATIONS) {
                    final boolean found = readFromDisk(location + "/" + FILENAME);
                    if (found) {
                        return; // We found a valid UID
                    }
                }
                // Skipped when a previous id was supplied; a non-numeric registry value throws and
                // is logged by the catch below.
                if (guid == null) {
                    // See if we can read an older single registry based entry.
                    final String uidValue = RegistryEditor.getLocalMachine().getValue(REGISTRY_PATH, Keys.GUID);
                    if (LangUtils.hasValue(uidValue)) {
                        guid = Long.parseLong(uidValue);
                        log.info("GUID from registry! guid=" + guid + ", path=" + REGISTRY_PATH);
                    }
                }

                // Also pick up the email and orgName from the registry if they are there.
                final String emailValue = RegistryEditor.getLocalMachine().getValue(REGISTRY_PATH, Keys.EMAIL);
                // Only non-empty registry values replace the email and organisation name.
                if (LangUtils.hasValue(emailValue)) {
                    email = emailValue;
                }
                final String orgNameValue = RegistryEditor.getLocalMachine().getValue(REGISTRY_PATH, Keys.ORG_NAME);
                if (LangUtils.hasValue(orgNameValue)) {
                    orgName = orgNameValue;
                }

                // An id from the registry is written to the file locations and the registry key is
                // then deleted, so the next load finds the file instead.
                if (guid != null) {
                    // Store to disk, remove from registry
                    save(guid, email, orgName, idFile);
                    cleanRegistry();
                }
                return;

            } else if (SystemProperties.isOs(Os.Macintosh)) {
                for (final String location : MAC_LOCATIONS) {
                    final boolean found = readFromDisk(location + "/" + FILENAME);
                    if (found) {
                        return; // We found a valid UID
                    }
                }
                return;

            } else if (SystemProperties.isOs(Os.Linux)) {
                // See if any helper files exist...
                final String userHome = System.getProperty("user.home", "~");
                // Read order is the home-based file first, then the system location; save uses the
                // opposite order and writes the home file only if no system location could be
                // written.
                if (LangUtils.hasValue(userHome)) {
                    String location = userHome + "/" + LINUX_HOME_LOCATION + "/" + FILENAME;
                    final boolean found = readFromDisk(location);
                    if (found) {
                        return; // We found a valid UID
                    }
                }

                for (final String location : LINUX_LOCATIONS) {
                    final boolean found = readFromDisk(location + "/" + FILENAME);
                    if (found) {
                        return; // We found a valid UID
                    }
                }
                return;

            } else if (SystemProperties.isOs(Os.Solaris)) {
                for (final String location : SOLARIS_LOCATIONS) {
                    final boolean found = readFromDisk(location + "/" + FILENAME);
                    if (found) {
                        return; // We found a valid UID
                    }
                }
                return;

            }

            // Reached only on an OS without a branch above; the catch logs it as a warning instead
            // of letting it reach the caller.
            throw new DebugException("Not implemented on " + System.getProperty("os.code"));

        } catch (Throwable e) {
            // Catching Throwable means load never throws; the caller then sees a null id and
            // getGuid generates one.
            log.log(Level.WARNING, "Unable to load computer identity. " + e.getMessage(), e);

        } finally {
            // Runs on every return path, so each load logs whether an id was found.
            if (guid == null) {
                log.info("GUID clear! We will likely generate and use a new GUID.");
            } else {
                log.info("GUID loaded! guid=" + guid);
            }
        }
    }

    /**
     * Get the unique id for this computer. If it hasn't been found we can generate a new one.
     */
    public static synchronized long getGuid() {
        // The assert only takes effect when assertions are enabled with -ea.
        assert loaded;

        // A generated id is kept only in memory; it reaches disk only when save is called.
        if (guid == null) {
            guid = UniqueId.generateId();
            log.info("GUID generated! guid=" + guid);
        }

        return guid;
    }

    /**
     * Generate a new GUID.
     */
    public static long getNewGuid() {
        // Dropping the cached id makes getGuid generate a new one, replacing the in-memory value
        // but not any stored file.
        guid = null;
        return getGuid();
    }

    /**
     * @return the email
     */
    public static synchronized String getEmail() {
        assert loaded;

        return email;
    }

    /**
     * @return the orgName
     */
    public static synchronized String getOrgName() {
        assert loaded;

        return orgName;
    }

    /**
     * Store the unique id for this computer to disk.
     */
    public static void save(final long uid, final String lEmail, final String lOrgName, final String idFile) {
        try {
            // The fields are updated before any write, so they hold the new values even if every
            // write below fails; empty email or organisation values keep the earlier ones.
            guid = uid;
            if (LangUtils.hasValue(lEmail)) {
                email = lEmail;
            }
            if (LangUtils.hasValue(lOrgName)) {
                orgName = lOrgName;
            }

            // An explicit identity file is the only target, and the OS locations are left alone.
            if (LangUtils.hasValue(idFile)) {
                writeToDisk(idFile);
                return;
            }

            if (SystemProperties.isOs(Os.Windows)) {
                for (final String location : WINDOWS_LOCATIONS) {
                    writeToDisk(location + "/" + FILENAME);
                }
                // Remove the registry entry if we find it.
                cleanRegistry();

            } else if (SystemProperties.isOs(Os.Macintosh)) {
                for (final String location : MAC_LOCATIONS) {
                    writeToDisk(location + "/" + FILENAME);
                }

            } else if (SystemProperties.isOs(Os.Linux)) {
                // ORing the results means one successful system location is enough to skip the
                // home-directory fallback.
                boolean written = false;

                for (final String location : LINUX_LOCATIONS) {
                    written |= writeToDisk(location + "/" + FILENAME);
                }

                if (!written) {
                    final String userHome = System.getProperty("user.home", "~");
                    if (LangUtils.hasValue(userHome)) {
                        final String location = userHome + "/" + LINUX_HOME_LOCATION + "/" + FILENAME;
                        written |= writeToDisk(location);
                    }
                }

                // The exception is caught below and only logged, so save still returns normally
                // when nothing could be stored.
                if (!written) {
                    throw new DebugRuntimeException(); // Can't store uid!?
                }

            } else if (SystemProperties.isOs(Os.Solaris)) {
                for (final String location : SOLARIS_LOCATIONS) {
                    writeToDisk(location + "/" + FILENAME);
                }

            } else {
                throw new DebugException("Not implemented on " + System.getProperty("os.code"));
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to store computer identity. " + e.getMessage(), e);
        }
    }

    /**
     * Read the unique id from the specified identity file.
     *
     * @param filename path of the identity file
     * @return true if a guid is known after reading
     */
    private static boolean readFromDisk(final String filename) {
        // An empty name and a missing or unreadable file both give false, because an open failure
        // is an IOException.
        if (!LangUtils.hasValue(filename)) {
            return false;
        }

        final File file = new File(filename);

        InputStream in = null;
        try {
            final Properties props = new Properties();
            in = new FileInputStream(file);
            props.load(in);
            readFromProperties(props);
            if (guid != null) {
                log.info("GUID from file! guid=" + guid + ", file=" + filename);
            }
            // Reports whether any id is known, not whether this file held one: with a previous id
            // of 42 and an existing file lacking a guid key, this still returns true.
            return guid != null;
        } catch (final IOException e) {
            return false;
        } finally {
            IOUtil.close(in);
        }
    }

    private static void readFromProperties(final Properties props) {
        // Email and organisation name are read only from files that contain an id; a non-numeric
        // id throws NumberFormatException, which is not caught here and reaches load's catch.
        String v = props.getProperty(Keys.GUID);
        if (LangUtils.hasValue(v)) {
            if (guid == null) {
                guid = new Long(v);
            }

            String value = props.getProperty(Keys.EMAIL);
            if (LangUtils.hasValue(value)) {
                email = value;
            }

            value = props.getProperty(Keys.ORG_NAME);
            if (LangUtils.hasValue(value)) {
                orgName = value;
            }
        }
    }

    /**
     * Write the unique id to the specified identity file.
     *
     * @param filename path of the identity file
     * @return true if the file was written
     */
    private static boolean writeToDisk(final String filename) {
        final Properties props = new Properties();
        // The file is built from the current static fields, so callers set them before writing, as
        // save does.
        props.setProperty(Keys.GUID, "" + guid);
        if (LangUtils.hasValue(email)) {
            props.setProperty(Keys.EMAIL, email);
        }
        if (LangUtils.hasValue(orgName)) {
            props.setProperty(Keys.ORG_NAME, orgName);
        }

        final File file = new File(filename);
        // Missing parent directories are created first; if that fails the file is not attempted
        // and false is returned.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            final boolean success = FileUtility.ensurePath(file);
            if (!success) {
                return false;
            }
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            props.store(os, "LorbeTec identity properties");
            os.close();
        } catch (final IOException e) {
            log.log(Level.WARNING, e.toString());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    // already closed or not closable; nothing more to do
                }
            }
        }
        return true;
    }

    /**
     * Remove uid file locations from the computer.
     */
    public static void clean(String idFile) {
        // Only the id is cleared in memory; email and organisation name keep their values.
        assert loaded;

        log.info("CLEANING UID");
        System.out.println("CLEANING UID");

        guid = null;

        if (LangUtils.hasValue(idFile)) {
            cleanFile(idFile);

        } else if (SystemProperties.isOs(Os.Windows)) {
            // Windows also deletes the registry key, so a later load cannot migrate an old entry
            // back.
            cleanLocations(WINDOWS_LOCATIONS);
            cleanRegistry();

        } else if (SystemProperties.isOs(Os.Macintosh)) {
            cleanLocations(MAC_LOCATIONS);

        } else if (SystemProperties.isOs(Os.Linux)) {
            cleanLocations(LINUX_LOCATIONS);
            final String userHome = System.getProperty("user.home", "~");
            if (LangUtils.hasValue(userHome)) {
                // cleanLocations appends the identity file name, so this deletes the .identity
                // file inside the home-based folder.
                final String location = userHome + "/" + LINUX_HOME_LOCATION;
                cleanLocations(new String[] { location });
            }

        } else if (SystemProperties.isOs(Os.Solaris)) {
            cleanLocations(SOLARIS_LOCATIONS);
        }
    }

    private static void cleanRegistry() {
        if (SystemProperties.isOs(Os.Windows)) {
            // Deletes the whole key, which removes the id, email and organisation values together.
            final boolean deleted = RegistryEditor.getLocalMachine().deleteKey(REGISTRY_PATH);
            if (deleted) {
                log.info("REMOVED GUID from registry");
                System.out.println("REMOVED GUID from registry");
            }
        }
    }

    private static void cleanLocations(final String[] locations) {
        for (final String filename : locations) {
            cleanFile(filename + "/" + FILENAME);
        }
    }

    private static void cleanFile(final String filename) {
        try {
            File file = new File(filename);
            // Files that do not exist are skipped without a log entry; errors are logged and never
            // thrown.
            if (file.exists()) {
                boolean deleted = FileUtility.deleteAll(file);
                if (deleted) {
                    log.info("DELETED file=" + filename);
                    System.out.println("DELETED file=" + filename);
                } else {
                    log.warning("FAILED to delete file=" + filename);
                    System.out.println("FAILED to delete file=" + filename);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        // Writes a sample identity to this OS's default locations, because the identity file
        // argument is null.
        save(1111, "user@example.com", "Example Org", null);
    }

    /**
     * The Key names for the properties.
     */
    private interface Keys {
        /**
         * The same names serve as property keys in the identity files and as value names under the
         * registry key.
         */
        String GUID = "guid";
        String EMAIL = "email";
        String ORG_NAME = "orgName";
    }

}
