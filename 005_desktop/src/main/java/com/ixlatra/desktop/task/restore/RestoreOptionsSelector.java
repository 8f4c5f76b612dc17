/*
 * Shows the restore options as one localized sentence with clickable links, and holds the chosen
 * version timestamp, destination path and overwrite-or-rename mode. Link clicks reach handleEvent,
 * which changes those fields (sometimes through a directory or date-time dialog); refresh then
 * rebuilds the sentence from string resources and lays the shell out again. Version changes are
 * announced through VersionTimestampChangedEvent, and addListener with no event classes subscribes
 * to just that event.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.LorbeTecDesktop;
import com.ixlatra.desktop.components.DateTimeDialog;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.event.IListener;
import com.renrilin.io.path.Path;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import org.eclipse.swt.SWT;

import java.text.DateFormat;
import java.util.Date;

public class RestoreOptionsSelector extends AppComposite {

    final private CPGridFormBuilder form;
    final private TextComposite text;
    /**
     * Milliseconds since the epoch; getVersionString also shows a timestamp later than now as the
     * latest version.
     */
    private long versionTimestamp = 0L; // 0 means the most recent version
    /**
     * Null means restore to the original location, which getRestorePathName renders with its own
     * resource string.
     */
    private String restorePath = null;
    private boolean overwrite = false;
    /**
     * When true, the versionSpecified link is ignored and the version text uses the basic
     * latest-only string.
     */
    private boolean latestVersionOnly;
    /**
     * Chooses between the "restorePath.default" and "restorePath.specificLocation" labels for a
     * non-null restorePath.
     */
    private boolean defaultRestorePath = true;
    /**
     * Last directory picked in the browse dialog; reset seeds it with the Desktop path, and it is
     * both the dialog's starting folder and the fallback for unrecognized restorePath links.
     */
    private String browseRestorePath;

    public RestoreOptionsSelector(AppComposite parent) {
        // The id is the parent's id plus the simple class name, and the browse dialog later
        // appends ".directory" to it.
        super(parent, parent.getId() + "." + RestoreOptionsSelector.class.getSimpleName(), parent.getStyle());
        this.form = new CPGridFormBuilder(this);
        this.form.layout().compact();

        this.text = form.createTextComposite(null);
        form.layout(text).fill(true, false);
        text.addListener(getListener());
        // Must come after text is created, because reset ends in refresh, which writes into text.
        reset();
    }

    /**
     * Returns to the latest version, the Desktop path and rename mode. latestVersionOnly is not
     * touched.
     */
    public void reset() {
        versionTimestamp = 0L; // set version stuff back to most recent
        browseRestorePath = getDefaultRestorePath();
        restorePath = browseRestorePath;
        defaultRestorePath = true;
        overwrite = false;
        refresh();
    }

    private String getDefaultRestorePath() {
        // Build a safe path to the user's desktop, then get the comparePath back out
        String safePath = Path.getSafePath(SystemProperties.getUserHome() + "/" + "Desktop");
        return new Path(safePath, true).getComparePath();
    }

    public void setLatestVersionOnly(boolean latestVersionOnly) {
        // Acts only on a real change; switching modes drops any specific version back to 0 so an
        // earlier date choice does not survive, but no VersionTimestampChangedEvent is sent here.
        if (latestVersionOnly != this.latestVersionOnly) {
            this.versionTimestamp = 0L;
            this.latestVersionOnly = latestVersionOnly;
            refresh();
        }
    }

    public String getRestorePath() {
        return restorePath;
    }

    public long getVersionTimestamp() {
        return versionTimestamp;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * Dispatches on the link's href; an unrecognized href changes nothing, but refresh still runs
     * at the end.
     */
    public void handleEvent(final TextComposite.Event.TextComponentLinkClickEvent event) {
        if (event.getHref().equals("overwrite")) {
            overwrite = true;
        } else if (event.getHref().equals("rename")) {
            overwrite = false;
        } else if (event.getHref().startsWith("restorePath")) {
            if (event.getHref().equals("restorePathDefault")) {
                restorePath = getDefaultRestorePath();
                defaultRestorePath = true;
            } else if (event.getHref().equals("restorePathOriginal")) {
                restorePath = null;
                defaultRestorePath = false;
            } else if (event.getHref().equals("restorePathBrowse")) {
                final RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(), getId() + ".directory",
                        browseRestorePath);
                dialog.open();
                final String selectedDirectory = dialog.getResult();
                // A null result leaves the previous path and browse folder unchanged.
                if (selectedDirectory != null) {
                    browseRestorePath = selectedDirectory;
                    restorePath = selectedDirectory;
                    defaultRestorePath = false;
                }
            } else {
                restorePath = browseRestorePath;
                defaultRestorePath = false;
            }
        } else if (event.getHref().equals("versionSpecified") && !latestVersionOnly) {
            // The date picker starts at the end of today, so accepting it unchanged gives a future
            // timestamp that getVersionString still shows as the latest version.
            final long initialTime = Time.getEndOfDayDatePart(Time.getNow(), true).getTime();
            final DateTimeDialog versionDateTime = new DateTimeDialog(getShell(), initialTime);
            versionDateTime.open();
            // The result is stored as returned and the event is sent whether or not the value
            // changed.
            versionTimestamp = versionDateTime.getResult();
            sendEvent(new Event.VersionTimestampChangedEvent(this));
        } else if (event.getHref().equals("versionLatest")) {
            versionTimestamp = 0L;
            sendEvent(new Event.VersionTimestampChangedEvent(this));
        }
        refresh();
    }

    private void refresh() {
        final String appName = getString("application.name");
        final String version = getVersionString();
        final String path = getRestorePathName();
        final String rename = getString(overwrite ? "overwrite" : "rename");
        // The "text" resource takes four arguments in this order: application name, version text,
        // path text, rename-or-overwrite text.
        final String completed = getString("text", appName, version, path, rename);
        text.setText(completed);
        // The sentence length changes with each option, so the text, shell and parent are laid out
        // again to fit it.
        text.layout(true, true);
        text.pack();
        getShell().layout(true, true);
        getParent().layout(true, true);
        text.redraw();
    }

    private String getRestorePathName() {
        if (restorePath == null) {
            return getString("restorePath.originalLocation");
        } else {
            final String pathName = FileUtils.getAbbreviatedPath(restorePath);
            final String stringName = defaultRestorePath ? "restorePath.default" : "restorePath.specificLocation";
            return getString(stringName, pathName);
        }
    }

    private String getVersionString() {
        if (latestVersionOnly) {
            return getString("versionLatest.basic");
        } else {
            boolean latest = false;
            String datetime = "";
            if (versionTimestamp > 0L) {
                final Date date = new Date(versionTimestamp);
                // a time in the future is treated as the latest version
                latest = date.getTime() > Time.getNowInMillis();
                final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                datetime = dateFormat.format(date);
            }
            // A timestamp of 0 leaves datetime empty, so the "versionLatest" resource receives an
            // empty argument.
            final String version = (versionTimestamp > 0L) && !latest ? "versionSpecified"
                    : "versionLatest";
            return getString(version, datetime);
        }
    }

    public static interface Event {
        static public class VersionTimestampChangedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 4912823600141274028L;

            public VersionTimestampChangedEvent(Object source) {
                super(source);
            }

        }

        static public interface Listener {
            public void handleEvent(VersionTimestampChangedEvent event);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addListener(IListener listener, Class... eventClassTypes) {
        // Explicit event classes pass straight through; an empty list subscribes the listener only
        // to version-timestamp changes.
        if (eventClassTypes.length > 0) {
            super.addListener(listener, eventClassTypes);
        } else {
            super.addListener(listener, Event.VersionTimestampChangedEvent.class);
        }
    }

    /**
     * Standalone harness that shows the selector alone in a 600 by 100 shell.
     */
    public static void main(String[] args) {
        LorbeTecDesktop.setupTestApp();

        final AppComposite app = AppComposite.createApp("RestorePanel");
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        final RestoreOptionsSelector selector = new RestoreOptionsSelector(app);

        form.layout(selector).align(SWT.CENTER, SWT.CENTER).fill(true, true);

        app.getShell().setSize(600, 100);
        app.run();
    }

}
