/*
 * Shows one backup archive's details in a titled two-column label and value grid: the location,
 * optionally the owner and computer, the size, and the time since the last backup. The editable
 * flag chooses between a Location chooser, which can browse and emit form events, and a read-only
 * FileLink. The compact flag leaves out the owner and computer rows. setArchive reads a Properties
 * object through BackupServerProperties, looks up the owner and computer names in the user and
 * computer list models, fills the values, and re-lays out the parent.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.LorbeTecDesktop;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class BackupArchiveDetailsPortlet extends StyleableGroup {

    // Controls we need to keep track of
    private Location location;
    /**
     * Exactly one of location and fileLink is created, chosen by the editable flag.
     */
    private FileLink fileLink;
    /**
     * owner and computer are never created in compact mode and stay null.
     */
    private Label owner;
    private Label computer;
    private Label size;
    private Label lastBackup;

    public BackupArchiveDetailsPortlet(AppComposite parent, String id, boolean editable, boolean compact) {
        super(parent, id, SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);

        GridFormBuilder form = new CPGridFormBuilder(this);
        int margin = 15;
        form.layout().spacing(2).margin(15, 15, 15, 20).columns(2);

        String prefix = "ArchiveDetails.";

        form.createLabel(prefix + "location");
        if (editable) {
            this.location = new Location(this, true);
            form.layout(this.location).fill(true, false);
        } else {
            this.fileLink = new FileLink(this);
            form.layout(this.fileLink).fill(true, false);
        }

        if (!compact) {
            form.createLabel(prefix + "owner");
            this.owner = form.createLabel();

            form.createLabel(prefix + "computer");
            this.computer = form.createLabel();
        }

        form.createLabel(prefix + "size");
        this.size = form.createLabel();

        form.createLabel(prefix + "lastBackup");
        this.lastBackup = form.createLabel();

        // An empty spacer cell spanning both columns after the last row.
        Label lbl = form.skip();
        form.layout(lbl).span(2);

        layout(true, true);
    }

    public void addFormListeners(FormEvent.Listener... formListeners) {
        // Only the editable Location forwards form events; in read-only mode the listeners are not
        // registered anywhere.
        if (this.location != null) {
            this.location.addFormListeners(formListeners);
        }
    }

    public void setArchive(Properties conflictArchiveDetails) {
        BackupServerProperties conflictArchive = new BackupServerProperties(conflictArchiveDetails);
        String value;
        value = conflictArchive.getLocation();
        // The location goes to whichever of the two widgets exists.
        if (this.location != null) {
            location.setFile(value);
        } else {
            this.fileLink.setFile(value);
        }

        value = getOwnerName(conflictArchive);
        // owner and computer are set through SWTUtil.setText, while size and lastBackup, which the
        // constructor always creates, call setText directly.
        SWTUtil.setText(this.owner, value);

        value = getComputerName(conflictArchive);
        SWTUtil.setText(this.computer, value);

        value = Formatter.getFileSizeString(conflictArchive.getSize());
        this.size.setText(value);

        value = getLastBackup(conflictArchive);
        this.lastBackup.setText(value);

        // Re-lays out the parent because the new values can change the portlet's size.
        getParent().layout(true, true);

    }

    private String getLastBackup(BackupServerProperties conflictArchive) {
        String backupStatusText = getString("status.lastBackup.pending");
        // A timestamp of zero or less means there has been no backup yet and keeps the pending
        // text. Otherwise the milliseconds elapsed since then are formatted, e.g. a timestamp one
        // week old gives one week's elapsed time in the "ago" text.
        if (conflictArchive.getLastBackupTimestamp() > 0) {
            long lastBackupTimeDiff = Time.getNowInMillis() - conflictArchive.getLastBackupTimestamp();
            String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            backupStatusText = getString("ago", duration);
        }
        return backupStatusText;
    }

    private String getComputerName(BackupServerProperties conflictArchive) {
        long guid = conflictArchive.getGuid();
        ComputerModel c = ComputerListModel.getInstance().getComputer(guid);
        // A known computer shows as "display name - guid"; an unknown guid shows as the number
        // alone.
        if (c != null) {
            String txt = c.getDisplayName() + " - " + guid;
            return txt;
        }
        return Long.toString(guid);
    }

    private static String getOwnerName(BackupServerProperties conflictArchive) {
        String email = conflictArchive.getEmail();
        UserModel user = UserListModel.getInstance().getUserByEmail(email);
        // A known user shows as "display name - email"; an unknown one shows as the email alone.
        if (user != null) {
            String txt = user.getDisplayName() + " - " + email;
            return txt;
        }
        return email;
    }

    public String getArchiveLocaiton() {
        // Reads the location from whichever widget exists.
        String loc = (this.location != null) ? location.getFile() : fileLink.getFile();
        return loc;
    }

    public void browse() {
        // Does nothing in read-only mode, where there is no Location to browse with.
        if (this.location != null) {
            this.location.browse();
        }
    }

    /**
     * Standalone preview: a read-only, non-compact portlet filled with sample properties,
     * including a last backup one week before now, in a 400 by 300 shell.
     */
    public static void main(String[] args) {
        LorbeTecDesktop.setupTestApp();
        AppComposite app = AppComposite.createApp();
        Properties props = new Properties();
        props.setProperty("location", "/backups/51");
        props.setProperty("email", "test@company.example");
        props.setProperty("guid", "1234123412341234");
        props.setProperty("size", "12341234");
        // one week ago
        String dateStr = String.valueOf(Time.getNowInMillis() - Time.WEEK);
        props.setProperty("lastBackupTimestamp", dateStr);
        BackupArchiveDetailsPortlet dlg = new BackupArchiveDetailsPortlet(app, null, false, false);
        dlg.setArchive(props);
        app.getShell().setSize(400, 300);
        app.run();
    }

}
