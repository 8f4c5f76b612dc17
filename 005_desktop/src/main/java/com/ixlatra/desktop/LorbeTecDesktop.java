package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.i18n.Text;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop program. It reads its properties (conf/ui.properties, then the command line's
 * key=value arguments), loads its text, fonts and images, shows the splash window and connects to
 * the service at the UI location (serviceHost:servicePort). Once connected it asks for the
 * application status and the configuration; with both in the model it opens the main window and
 * hands it to the MainWindowController. A failed connect is retried connectRetryAttempts times,
 * connectRetryDelay ms apart, before the splash offers to retry.
 */
public class LorbeTecDesktop {

    private static final Logger log = Logger.getLogger(LorbeTecDesktop.class.getName());

    private final Display display;
    private final AppModel appModel;
    private final Services services;
    private final SplashWindow splash;

    private int connectAttempts;
    private boolean statusReceived;
    private boolean configReceived;
    private MainWindowController controller;

    public static void main(String[] args) throws Exception {
        AppTimer.begin("LorbeTecDesktop");
        final Properties argProps = AppUtil.getCommandLineProperties(args);
        Display.setAppName(CPText.getString("application.name"));
        final Display display = new Display();
        final LorbeTecDesktop desktop = new LorbeTecDesktop(display, argProps);
        desktop.run();
        System.exit(0);
    }

    /**
     * Sets up what the stand-alone previews of single windows and components need: the text, a
     * display, the fonts and an empty model.
     */
    public static void setupTestApp() {
        Text.setInstance(CPText.getTextInstance());
        final Display display = Display.getDefault();
        final AppModel model = new AppModel();
        CPFont.loadFonts(display, model.getDesktopProperties());
    }

    public LorbeTecDesktop(Display display, Properties argProps) {
        this.display = display;
        Text.setInstance(CPText.getTextInstance());

        appModel = new AppModel(argProps);
        final DesktopProperties properties = appModel.getDesktopProperties();
        properties.loadMyProperties();
        startLog(properties.getLogFilename());
        log.info("LorbeTecDesktop " + CPVersion.asString() + ", service at " + properties.getServiceHost() + ":"
            + properties.getServicePort());

        CPFont.loadFonts(display, properties);
        CPImage.getSplashImage();

        splash = new SplashWindow(display);
        splash.open();

        services = new Services(properties.getServiceHost(), properties.getServicePort());
        final UIListener listener = new UIListener(this, splash.getShell());
        services.addListener(listener, ConnectedEvent.class, ConnectFailedEvent.class, StatusResponseMessage.class,
            GetConfigResponseMessage.class);
        splash.addListeners(listener);
        // Closing the splash before the main window is up ends the program, as closing the main
        // window does later.
        splash.getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (controller == null) {
                    exit();
                }
            }
        });
    }

    private void exit() {
        display.asyncExec(new Runnable() {
            public void run() {
                if (!display.isDisposed()) {
                    display.dispose();
                }
            }
        });
    }

    /**
     * Adds the desktop's log file (property logFile) to the console log.
     */
    private static void startLog(String logFile) {
        if (!LangUtils.hasValue(logFile)) {
            return;
        }
        try {
            FileUtility.mkdirs(new File(logFile).getAbsoluteFile().getParentFile());
            final FileHandler handler = new FileHandler(logFile, true);
            handler.setFormatter(new Format42());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to write the log file " + logFile + ", " + e);
        }
    }

    public Services getServices() {
        return services;
    }

    public AppModel getAppModel() {
        return appModel;
    }

    /**
     * The main window's controller, once the window is open; null before.
     */
    public MainWindowController getController() {
        return controller;
    }

    /**
     * Connects and runs the UI until the display is closed, then leaves the service.
     */
    public void run() {
        connect();
        while (!display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        services.stop();
    }

    public void connect() {
        splash.showConnectingMessage();
        connectAttempts++;
        try {
            services.connect();
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to connect to the service, " + e);
            handleEvent(new ConnectFailedEvent(services));
        }
    }

    public void handleEvent(ConnectedEvent event) {
        log.info("Connected to the service");
        statusReceived = false;
        configReceived = false;
        services.getApplicationStatus();
        services.getConfig();
    }

    public void handleEvent(ConnectFailedEvent event) {
        final DesktopProperties properties = appModel.getDesktopProperties();
        if (connectAttempts < properties.getConnectRetryAttempts()) {
            log.info("Connect failed, retrying in " + properties.getConnectRetryDelay() + " ms");
            display.timerExec((int) properties.getConnectRetryDelay(), new Runnable() {
                public void run() {
                    if (!display.isDisposed() && controller == null) {
                        connect();
                    }
                }
            });
        } else {
            log.warning("Unable to connect to the service after " + connectAttempts + " attempts");
            splash.showConnectFailedMessage();
        }
    }

    /**
     * The user asked to try again after the connect failed.
     */
    public void handleEvent(SplashWindow.Event.RetryEvent event) {
        connectAttempts = 0;
        connect();
    }

    public void handleEvent(StatusResponseMessage msg) {
        appModel.setProClient(msg.isChannelPartner());
        if (msg.getUser() != null) {
            appModel.getUsers().setUsers(msg.getUser().getUserId(), new com.ixlatra.common.User[] { msg.getUser() });
        }
        // The license model is set from every handshake, with or without a license.
        final UpdateLicenseMessage license = msg.getLicenseMessage();
        if (license != null) {
            appModel.getLicenseModel().setLicense(license.getLicense(), license.isAuthenticated(), license.getPassword());
            appModel.getSystem().setDataPassword(license.isDataPassword());
        } else {
            appModel.getLicenseModel().setLicense(null, false, null);
        }
        if (msg.isUpgrading()) {
            // The service sends an UpgradingMessage, which starts the upgrade UI.
            splash.showUpgrading();
            return;
        }
        statusReceived = true;
        openMainWindow();
    }

    public void handleEvent(GetConfigResponseMessage msg) {
        if (configReceived) {
            return;
        }
        if (msg.isSuccess()) {
            appModel.getConfigModel().setConfig(msg.getConfigXml());
        }
        configReceived = true;
        openMainWindow();
    }

    private void openMainWindow() {
        if (!statusReceived || !configReceived || controller != null) {
            return;
        }
        final MainWindow mainWindow = new MainWindow(display, appModel, services);
        controller = new MainWindowController(mainWindow, appModel, services);
        mainWindow.getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                exit();
            }
        });
        splash.close();
    }
}
