/*
 * Runs a small standalone window while a downloaded upgrade is applied, then restarts the desktop
 * client. main builds an AppComposite, and the constructor loads logging and settings files from
 * the working directory, creates a title label and a step label, and starts a daemon
 * UpgradeWatcher thread. The watcher polls in stages: it looks for pending upgrade jars, waits for
 * the unzipped folder, waits for the jars in it to disappear, then pings the local service with
 * ServicePinger. Between stages it updates the step label through the display thread, and at the
 * end it runs an OS-specific start script and closes the display. runUpgradeUI is the launching
 * side, which starts this program as a separate process from ./upgrade/UpgradeUI/.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.client.ClientReceiverAdaptor;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.i18n.Text;
import com.renrilin.io.IOUtil;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class UpgradeUI {

    private static final Logger log = Logger.getLogger(UpgradeUI.class.getName());

    private static final String PROPERTIES_FILE_NAME = "upgradeui.properties";

    private static final String LOG_PROPERTIES_FILE_NAME = "upgradeui.log.properties";

    private final AppComposite app;

    private final Label title;

    private final Label step;

    private Properties properties;

    public UpgradeUI(final AppComposite app, String latestVersion) {
        this.app = app;

        // latestVersion must be a decimal long; an empty or non-numeric value throws
        // NumberFormatException, which reaches the catch in main.
        long latestVer = new Long(latestVersion);
        String stringVer = CPVersion.getVersionAsString(latestVer, "MM.dd.yyyy");

        // Both files must be loaded before the reads of libraryPath, upgradeDir and servicePort
        // below.
        configureLogging();
        configureProperties();

        CPGridFormBuilder builder = new CPGridFormBuilder(app);
        builder.layout().margin(20, 20).spacing(4);

        String appName = app.getString("application.name");
        // The title combines the localized title, the application name and the latest version
        // formatted with the date-style pattern above.
        title = builder.createLabel("!" + app.getString("title", appName) + " " + stringVer);
        step = builder.createLabel("step1");

        builder.layout(title).fill(true, false).align(SWT.CENTER, SWT.TOP);
        builder.layout(step).fill(true, false).align(SWT.CENTER, SWT.TOP);

        if (SystemProperties.isOs(Os.Windows)) {
            // add the configured library path to the jniwrapper library loader
            DefaultLibraryLoader.getInstance().addPath(properties.getProperty("libraryPath"));
        }

        // If upgradeDir is missing from the properties, getProperty returns null and new
        // File(null) throws NullPointerException.
        File upgradeDir = new File(properties.getProperty("upgradeDir"));
        // 4243 is kept when servicePort is missing or not a number, because new Integer(null) also
        // throws NumberFormatException.
        int servicePort = 4243;
        try {
            servicePort = new Integer(properties.getProperty("servicePort"));
        } catch (NumberFormatException e) {
            log.warning("Invalid servicePort value in properties file!");
        }

        Thread t = new Thread(new UpgradeWatcher(this, upgradeDir, servicePort), "UpgradeWatcher");
        // A daemon thread does not keep the JVM alive by itself; the watcher works while the UI
        // event loop runs on the main thread.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads upgradeui.properties from the current working directory; on any failure it logs the
     * absolute path and leaves properties empty, so every later getProperty returns null.
     */
    private void configureProperties() {
        properties = new Properties();
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(PROPERTIES_FILE_NAME));
            properties.load(bis);
        } catch (Exception e) {
            log.warning("Unable to load properties file: " + new File(PROPERTIES_FILE_NAME).getAbsolutePath());
        } finally {
            IOUtil.close(bis);
        }
    }

    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());
        try {
            String latestVersion = "";
            // Without arguments latestVersion stays empty, and the constructor's Long parsing then
            // fails.
            if (args.length > 0) {
                latestVersion = args[0].trim();
            }
            final AppComposite app = AppComposite.createApp(UpgradeUI.class.getSimpleName());
            new CPGridLayoutBuilder(app).compact();

            new UpgradeUI(app, latestVersion);
            app.getShell().setSize(400, 150);
            app.run();
            // halt ends the JVM at once without running shutdown hooks, once the UI loop in
            // app.run has returned.
            Runtime.getRuntime().halt(0);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unexpected in main() " + e, e);
        }
    }

    /**
     * Applies upgradeui.log.properties only when the file exists; if reading it fails, the warning
     * is logged and the default logging configuration stays in place.
     */
    private static void configureLogging() {
        File logPropsFile = new File(LOG_PROPERTIES_FILE_NAME);
        if (logPropsFile.exists()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(logPropsFile));
                LogManager.getLogManager().readConfiguration(bis);
                return;
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not load log properties file: " + logPropsFile.getAbsolutePath(), e);
            } finally {
                IOUtil.close(bis);
            }
        }
    }

    /**
     * ServicePinger
     */
    public static class ServicePinger extends ClientReceiverAdaptor {

        /**
         * Set by the connected callback from UIClient and read by attemptConnection after its
         * one-second wait; once true it is never reset.
         */
        private boolean connected = false;

        private final UIClient uiClient;

        public ServicePinger(int port) {
            // Always targets the loopback address, so only a service on this machine is reached.
            ILocation loc = new Location("127.0.0.1", port);
            uiClient = new UIClient("ServicePinger", this, loc);
        }

        /**
         * Makes one connect attempt, logs an IOException instead of throwing it, waits one second
         * for the callback, and stops the client once connected; each call takes at least one
         * second.
         */
        public boolean attemptConnection() {
            try {
                uiClient.connect(IServiceMessage.class);
            } catch (IOException e) {
                log.log(Level.WARNING, "IOException pinging service, trying again " + e, e);
            }
            // sleep for a sec
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (connected) {
                // service started
                uiClient.stop();
            }
            return connected;
        }

        @Override
        public void connected() {
            // service started
            connected = true;
        }

    }

    /**
     * UpgradeWatcher
     */
    public static class UpgradeWatcher implements Runnable {

        /**
         * Directory scanned for upgrade jars and their unzipped version folders.
         */
        private final File upgradeDir;

        private final UpgradeUI ui;

        private final int servicePort;

        public UpgradeWatcher(UpgradeUI ui, File upgradeDir, int servicePort) {
            this.ui = ui;
            this.upgradeDir = upgradeDir;
            this.servicePort = servicePort;
        }

        /**
         * Each stage has a bounded wait, so the thread always reaches the final close; paths that
         * have already closed return early or fall through to it.
         */
        public void run() {
            try {
                if (!upgradeDir.exists()) {
                    log.warning("Upgrade dir does not exist: " + upgradeDir.getAbsolutePath());
                    close();
                } else {
                    log.info("==============================================================");
                    // wait until upgrading is done before we start the client
                    // find the last upgrade we should have installed.
                    log.info("UpgradeUI is watching...");

                    // wait for jar file to unzip
                    log.fine("Finding upgrades...");
                    // Holds version numbers of jars newer than the running version; with more than
                    // one, the wait text is shown, and with none, the watcher closes and stops.
                    SortedSet<Long> upgrades = findUpgrades(upgradeDir);
                    if (upgrades.size() > 1) {
                        // show status message if we found more than one upgrade in here.
                        updateStepText(ui.app.getString("step1.wait"));
                    } else if (upgrades.isEmpty()) {
                        log.warning("Exiting because no upgrades were found here: " + upgradeDir.getAbsolutePath());
                        close();
                        return;
                    }
                    log.fine("#upgrades found=" + upgrades.size());

                    log.fine("Finding latest upgrade folder...");
                    String dirName = "";
                    int i = 0;
                    // Each pass lists folders for the newest version, upgrades.last(), and keeps
                    // the lexically greatest name. The break fires when i is 41 before the
                    // increment, giving at most 42 listings and 41 waits of 3 seconds, about 123
                    // seconds. A pass that finds a folder still sleeps 3 seconds before the loop
                    // condition ends it.
                    while (dirName.length() == 0) {
                        // wait for the last upgrade to show up
                        File[] files = upgradeDir.listFiles(new UnzippedJarFolderFilter(upgrades.last()));
                        for (File f : files) {
                            if (dirName.compareTo(f.getName()) < 0) {
                                dirName = f.getName();
                            }
                        }
                        if (i++ > 40) {
                            break;
                        }
                        log.fine("waiting 3 seconds...");
                        sleepSeconds(3);
                    }
                    log.fine("Upgrade folder found: " + dirName);
                    log.info("Number of attempts to wait for upgrade jar to be unzipped: " + i);

                    // An empty name here means the folder never appeared within the waiting limit.
                    if (dirName.length() == 0) {
                        // uh oh. it looks like the upgrade never completed
                        log.warning("It appears upgrade never completed.  UpgradeUI shutting down.");
                        close();
                        return;
                    }

                    // update step2
                    log.fine("Update to step 2");
                    updateStepText(ui.app.getString("step2"));

                    log.fine("Waiting for jar files to disappear...");
                    File upgradeVersionDir = new File(upgradeDir.getAbsolutePath() + "/" + dirName);
                    PatternFileFilter filter = new PatternFileFilter(".*\\.jar");
                    File[] jarFiles = upgradeVersionDir.listFiles(filter);
                    i = 0;
                    // The loop waits up to 30 times 2 seconds, 60 seconds in total, for the jar
                    // files in the version folder to disappear, and then goes on whether or not
                    // they did.
                    while (jarFiles.length > 0 && i++ < 30) { // only wait for 60 seconds
                        log.fine("waiting 2 seconds...");
                        sleepSeconds(2);
                        jarFiles = upgradeVersionDir.listFiles(filter);
                    }
                    log.info("Number of attempts to wait for jars to show up: " + i);

                    //upgrade should be complete - start the client...
                    //in 2 seconds
                    log.fine("Waiting for service to start...");
                    ServicePinger pinger = new ServicePinger(servicePort);
                    i = 0;
                    boolean connected = false;
                    // Up to 60 attempts, each spending about one second inside attemptConnection
                    // plus one more here, so roughly 120 seconds before giving up.
                    while (!connected && i++ < 60) {
                        connected = pinger.attemptConnection();
                        log.fine("waiting 1 second...");
                        sleepSeconds(1);
                    }
                    log.info("Number of attempts to connect to service: " + i);

                    if (connected) {
                        // start the client
                        sleepSeconds(2);
                        final String script;
                        // The script name is resolved against the working directory; an unknown OS
                        // throws, and the catch below logs it before closing.
                        if (SystemProperties.isOs(Os.Windows)) {
                            script = "startDesktop.bat";
                        } else if (SystemProperties.isOs(Os.Macintosh)) {
                            script = "startDesktop.sh";
                        } else if (SystemProperties.isOs(Os.Linux)) {
                            script = "startDesktopLinux.sh";
                        } else if (SystemProperties.isOs(Os.Solaris)) {
                            script = "startDesktopSolaris.sh";
                        } else {
                            throw new DebugRuntimeException("UNSUPPORTED OS!");
                        }
                        final File scriptFile = new File(script);
                        if (scriptFile.exists()) {
                            final boolean clearEnv = shouldClearEnv();
                            log.info("Starting desktop - script=" + script + ", clearEnv=" + clearEnv);
                            // The desktop script runs from the working directory, with the
                            // environment cleared on every OS except Linux and Solaris.
                            SystemUtil.executeCommand(script, new File("./"), true, clearEnv);
                        } else {
                            log.warning("Was not able to start the desktop.  Command not found: "
                                    + scriptFile.getAbsolutePath());
                        }
                    } else {
                        log.warning("Was not able to connect to the service");
                        updateStepText(ui.app.getString("cannot-connect"));
                        // Keeps the cannot-connect text on screen for 30 seconds before the window
                        // closes.
                        sleepSeconds(30);
                    }
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unexpected Exception " + e, e);
            }
            log.info("UpgradeUI shutting down");
            close();
        }

        public void sleepSeconds(int seconds) {
            try {
                // The long multiplier keeps seconds * 1000 in long arithmetic; an interrupt only
                // prints the stack trace and cuts the wait short.
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void updateStepText(final String text) {
            // Widget changes must run on the display thread, because the watcher runs on its own
            // thread; the text is dropped if the UI is already disposed.
            ui.app.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (ui.app.isDisposed()) {
                        return;
                    }
                    ui.step.setText(text);
                    ui.app.layout(true, true);
                    ui.app.redraw();
                }
            });
        }

        public void close() {
            // Closing the display ends the app.run loop in main, which then halts the JVM.
            ui.app.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (ui.app.isDisposed()) {
                        return;
                    }
                    ui.app.getDisplay().close();
                }
            });
        }

        /**
         * A TreeSet keeps the versions sorted and merges duplicate version numbers, so last() is
         * the newest pending upgrade.
         */
        private SortedSet<Long> findUpgrades(File dir) {
            File[] upgradeDirs = dir.listFiles(new JarsToBeAppliedFilter());
            SortedSet<Long> upgrades = new TreeSet<Long>();
            for (File file : upgradeDirs) {
                upgrades.add(PatchListBuilder.getVersionNumber(file.getName()));
            }
            return upgrades;
        }
    }

    /**
     * JarsToBeAppliedFilter
     * 
     * Takes a list of jar upgrades, and finds the upgrades that haven't been applied yet...
     */
    public static class JarsToBeAppliedFilter implements FileFilter {

        public JarsToBeAppliedFilter() {
        }

        /**
         * Accepts only regular files whose names end in .jar in any letter case and whose version
         * number is greater than the running version.
         */
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return false;
            }

            if (!file.getName().toLowerCase().endsWith(".jar")) {
                return false;
            }

            long verNum = PatchListBuilder.getVersionNumber(file.getName());
            return verNum > CPVersion.getVersion();
        }

    }

    /**
     * UnzippedJarFolderFilter
     * 
     * Utility filter used above for finding the unzipped folders of upgrades.
     */
    public static class UnzippedJarFolderFilter implements FileFilter {

        /**
         * A null version makes the filter accept version folders of any number.
         */
        private final Long version;

        public UnzippedJarFolderFilter(Long version) {
            this.version = version;
        }

        public boolean accept(File dir) {
            if (!dir.isDirectory()) {
                return false;
            }

            // Only names of two digit groups joined by a dot pass, for example "12.3"; "12" or
            // "12.3.4" is rejected.
            if (!dir.getName().matches("\\d+\\.\\d+")) {
                return false;
            }

            long dirVer = PatchListBuilder.getVersionNumber(dir.getName());
            // The Long is unboxed for the comparison, so equal numeric values match.
            if (version != null && dirVer != version) {
                return false;
            }

            return true;
        }

    }

    /**
     * Runs UpgradeUI as a separate process.
     */
    protected static void runUpgradeUI(final String latestVersion) {
        log.info("Running UpgradeUI - latestVersion=" + latestVersion);
        // The jar must already be in ./upgrade; for example, latestVersion "42" requires
        // ./upgrade/42.jar.
        final String latestVersionJarName = "./upgrade/" + latestVersion + ".jar";
        final File latestVersionJar = new File(latestVersionJarName);
        if (!latestVersionJar.exists()) {
            log.warning("Programming error: Can't run UpgradeUI because " + latestVersionJarName + " does not exist.");
            return;
        }

        // The launch happens only when the UpgradeUI dependency jar exists; otherwise the method
        // just returns after the warning.
        if (checkDependencies()) {
            final String script;
            if (SystemProperties.isOs(Os.Windows)) {
                script = "start.bat";
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                script = "startFirst.sh start.sh";
            } else if (SystemProperties.isOs(Os.Linux)) {
                script = "/bin/sh startLinux.sh";
            } else if (SystemProperties.isOs(Os.Solaris)) {
                script = "/bin/sh startSolaris.sh";
            } else {
                throw new DebugRuntimeException("UNSUPPORTED OS!");
            }

            final String upgradeUiDirString = "./upgrade/UpgradeUI/";
            final File upgradeUiDir = new File(upgradeUiDirString);
            final boolean clearEnv = shouldClearEnv();
            log.info("Executing upgrade script=" + script + ", upgradeUiDir=" + upgradeUiDir + ", clearEnv=" + clearEnv);
            // The version is appended as the script argument, for example "/bin/sh startLinux.sh
            // 42" on Linux, and the command runs inside ./upgrade/UpgradeUI/.
            SystemUtil.executeCommand(script + " " + latestVersion, upgradeUiDir, true, clearEnv);
        }
    }

    /**
     * Determine if we should clear the environment variables.
     * The environment is cleared on every OS except Linux and Solaris.
     */
    private static boolean shouldClearEnv() {
        final boolean clearEnv;
        if (!SystemProperties.isOs(Os.Linux) && !SystemProperties.isOs(Os.Solaris)) {
            clearEnv = true;
        } else {
            clearEnv = false;
        }
        return clearEnv;
    }

    /**
     * Checks that the UpgradeUI dependency jar is present.
     */
    private static boolean checkDependencies() {
        // The path is relative to the working directory, like every other path used here.
        boolean exists = new File("./upgrade/UpgradeUI/com.ixlatra.desktop.jar").exists();
        if (!exists) {
            log.warning("UpgradeUI dependencies do not exist!");
        }
        return exists;
    }

}
