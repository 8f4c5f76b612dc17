/*
 * Builds the real main window with a fixed user, configuration and optional license, and drives it
 * through SWT events on the current display. The test fails if the desktop logs any warning. Each
 * test calls build first, which installs the log handler and stores the window and services that
 * tearDown disposes of and stops. After each action the display queue is pumped, so assertions see
 * the finished state.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.components.TaskList;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.After;
import org.junit.Test;

/**
 * Builds the main window against a service client (no service is listening, so requests are only
 * logged) and switches panels through the task list. Needs an X display (DISPLAY, e.g. Xvfb).
 */
public class MainWindowTest {

    /** errors logged by the desktop while the window is used */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keeps records at WARNING or above, except those from loggers under com.renrilin.messaging. A
     * record with no logger name counts as an empty name, so startsWith is never called on null.
     */
    private final Handler errorHandler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            final String logger = r.getLoggerName() == null ? "" : r.getLoggerName();
            if (r.getLevel().intValue() >= Level.WARNING.intValue() && !logger.startsWith("com.renrilin.messaging")) {
                // The thrown exception is added to the text so that a failure message shows its
                // cause.
                errors.add(logger + ": " + r.getMessage() + (r.getThrown() != null ? " " + r.getThrown() : ""));
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private Services services;
    private MainWindow window;

    @After
    public void tearDown() {
        // Removed from the root logger, where build added it, so the handler does not stay
        // installed across tests.
        Logger.getLogger("").removeHandler(errorHandler);
        if (window != null && !window.isDisposed()) {
            window.getShell().dispose();
        }
        if (services != null) {
            services.stop();
        }
    }

    private MainWindow build(boolean loggedIn) {
        // Set before the window is built, so its strings come from CPText.
        Text.setInstance(CPText.getTextInstance());
        final Display display = Display.getDefault();
        final Properties args = new Properties();
        args.setProperty("lockSize", "true");
        final AppModel appModel = new AppModel(args);
        CPFont.loadFonts(display, appModel.getDesktopProperties());
        // What the service tells a new desktop: the configuration, the user and, when the computer is
        // authorized, its license.
        appModel.getConfigModel().getConfig().servicePeer.authority.setValue(new AuthorityLocation("127.0.0.1:4282"));
        final User user = new User();
        user.setUserId(1);
        user.setFirstName("Alex");
        user.setLastName("Tester");
        user.setEmail("alex.tester@mail.example");
        // The first argument, 1, matches the user id set above.
        appModel.getUsers().setUsers(1, new User[] { user });
        if (loggedIn) {
            final CPLicense license = new CPLicense("admin.backup.source.peer");
            // The license expires one day after now, so it stays current for the whole test.
            license.setExpireDate(Time.getNowInMillis() + 24 * 60 * 60 * 1000L);
            appModel.getLicenseModel().setLicense(license, true, null);
            appModel.getLicenseModel().setLoggedIn(true);
        } else {
            // A null, unauthorized license is what makes the window open on the login panel.
            appModel.getLicenseModel().setLicense(null, false, null);
        }
        services = new Services("127.0.0.1", 1);
        // The handler is added only now, so warnings raised while setting up the model are not
        // counted.
        Logger.getLogger("").addHandler(errorHandler);
        window = new MainWindow(display, appModel, services);
        // The controller is constructed but not kept; the test holds only the window and the
        // services.
        new MainWindowController(window, appModel, services);
        window.open();
        // Pumping after open lets the first panel finish building before build returns.
        pump();
        return window;
    }

    private static void pump() {
        final Display display = Display.getCurrent();
        // readAndDispatch returns false once the queue is empty, so this loop runs every pending
        // event and then stops without waiting for new ones.
        while (display.readAndDispatch()) {
            // run what the events queued
        }
    }

    /**
     * Clicks the task list row that shows the text.
     */
    private void clickTask(String name) {
        final TaskList taskList = window.getTaskList();
        for (Control c : taskList.getChildren()) {
            // The row text is trimmed before the comparison, so padding around the name does not
            // matter.
            if (c instanceof Label && ((Label) c).getText().trim().equals(name)) {
                // A MouseUp on the label selects its task; pumping afterwards lets the panel
                // switch finish.
                c.notifyListeners(SWT.MouseUp, new Event());
                pump();
                return;
            }
        }
        throw new AssertionError("No task " + name);
    }

    @Test
    public void loggedInWindowSwitchesBetweenEveryPanel() {
        build(true);
        assertTrue(window.getShell().isVisible());
        assertTrue(window.getCurrentPanel() instanceof BackupPanel);

        clickTask(CPText.getString("RestorePanel.taskName"));
        assertTrue(window.getCurrentPanel() instanceof RestorePanel);
        clickTask(CPText.getString("Settings.taskName"));
        assertTrue(window.getCurrentPanel() instanceof SettingsPanel);
        clickTask(CPText.getString("FriendPanel.taskName"));
        assertTrue(window.getCurrentPanel() instanceof FriendPanel);
        clickTask(CPText.getString("Destinations.taskName"));
        assertTrue(window.getCurrentPanel() instanceof DestinationsPanel);
        clickTask(CPText.getString("HistoryPanel.taskName"));
        assertTrue(window.getCurrentPanel() instanceof HistoryPanel);
        clickTask(CPText.getString("BackupPanel.taskName"));
        assertTrue(window.getCurrentPanel() instanceof BackupPanel);

        // Compared as text, so a failure prints every recorded warning.
        assertEquals("[]", errors.toString());
    }

    @Test
    public void guestRestoreAskedByComputerReusesTheFriendsOpenWindow() {
        build(true);
        final User me = new User();
        me.setUserId(1);
        final User friend = new User();
        friend.setUserId(2);
        friend.setFirstName("Sam");
        UserListModel.getInstance().setUsers(1, me, friend);
        final Computer mine = new Computer(10L);
        mine.setUserId(1);
        mine.setSelf(true);
        final Computer friends = new Computer(20L);
        friends.setUserId(2);
        friends.setName("sams-laptop");
        ComputerListModel.getInstance().setComputers(mine, friends);

        window.showGuestRestore(2, null);
        pump();
        // Counted after the first window opens, as the baseline for the second request.
        final int shells = Display.getCurrent().getShells().length;
        // Computer 20 belongs to user 2, so asking by that computer must reuse the window already
        // open for user 2, and the shell count stays the same.
        window.showGuestRestore(null, 20L);
        pump();
        assertEquals(shells, Display.getCurrent().getShells().length);
    }

    @Test
    public void withoutLicenseOnlyTheLoginIsOffered() {
        build(false);
        assertTrue(window.getCurrentPanel() instanceof LoginPanel);
        // The task list's parent is hidden, yet the backup panel is still created behind the
        // login.
        assertFalse(window.getTaskList().getParent().isVisible());
        assertNotNull(window.getBackupPanel());
    }
}
