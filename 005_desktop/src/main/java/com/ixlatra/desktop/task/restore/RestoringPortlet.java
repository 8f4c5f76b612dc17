/*
 * Shows a titled group with one RestoreJobComponent row for each restore job in the shared queue
 * whose source belongs to the given user. The constructor registers the portlet as an observer of
 * the queue, so each queue update re-runs build(). build() filters the queue, compares it with the
 * current rows, and rebuilds the rows only when the restore IDs differ in number or order. Control
 * events raised by rows reach handleEvent, which resends them to this group's own listeners.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;

@SuppressWarnings("serial")
public class RestoringPortlet extends StyleableGroup implements IModelObserver, RestoreJobComponent.Event.Listener {

    public static interface Spacing {
        public static final int BETWEEN_DESTINATIONS = 2;
    }

    public static interface Event {

        public static interface Listener extends RestoreJobComponent.Event.Listener {

        }
    }

    private final UserModel user;
    private final RestoreJobQueueModel restoreQueue;
    private final BackupStatsCollection allBackupStats;
    /**
     * Rows currently shown, kept in the same order as the filtered job list so build() can compare
     * them index by index.
     */
    private final List<RestoreJobComponent> computerComponents = new ArrayList<RestoreJobComponent>();
    /**
     * Compact container that owns the rows; it fills horizontally, so each row stretches to the
     * portlet's width.
     */
    private final AppComposite destinations;

    public RestoringPortlet(AppComposite parent, UserModel user, RestoreJobQueueModel restoreQueue, BackupStatsCollection stats) {
        // The widget ID derives from the parent ID: a parent "main" gives "main.RestoringPortlet".
        super(parent, parent.getId() + "." + RestoringPortlet.class.getSimpleName(), SWT.NONE);

        setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.user = user;
        this.restoreQueue = restoreQueue;
        // Registration comes before the first build, so every later queue change reaches
        // handleModelUpdate.
        this.restoreQueue.addObserver(this);
        this.allBackupStats = stats;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        final GridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().spacing(2);

        destinations = form.createChild();
        new CPGridLayoutBuilder(destinations).compact();
        new CPGridLayoutDataBuilder(destinations).fill(true, false);

        // On this first call computerComponents is empty, so a user with no jobs compares 0 with 0
        // and build() returns without adding rows.
        build();

        layout();
    }

    @Override
    public void handleModelUpdate(RestoreJobQueueModel model) {
        build();
    }

    private void build() {
        final List<RestoreJobModel> restoreList = restoreQueue.list();
        // keep only the restores belonging to this user
        for (Iterator<RestoreJobModel> iter = restoreList.iterator(); iter.hasNext();) {
            final RestoreJobModel job = iter.next();
            // A job stays in the list only when its source user ID matches this portlet's user.
            if (job.getSource().getUserId() != user.getUserId()) {
                iter.remove();
            }
        }

        // Example: rows for IDs 7 and 9 against filtered jobs 7 and 9 mean no change. Jobs 7 and
        // 10, or only job 7, force a full rebuild.
        boolean changed = computerComponents.size() != restoreList.size();
        if (!changed) {
            for (int i = 0; i < restoreList.size(); i++) {
                final RestoreJobComponent component = computerComponents.get(i);
                final RestoreJobModel job = restoreList.get(i);
                if (component == null || job == null || component.getRestoreId() != job.getId()) {
                    changed = true;
                    break;
                }
            }
        }

        if (!changed) {
            return;
        }

        for (RestoreJobComponent component : computerComponents) {
            if (component.isDisposed()) {
                break;
            }
            component.dispose();
        }
        // Clearing after disposal keeps the list in step with the widgets held by destinations.
        computerComponents.clear();
        for (RestoreJobModel ri : restoreList) {
            // Each row gets the backup stats of its job's target, looked up by target ID.
            final BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(ri.getTargetId());
            final RestoreJobComponent row = new RestoreJobComponent(destinations, ri, backupStats);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            row.addListener(getListener());
            computerComponents.add(row);
        }
        // The parent is laid out with all descendants because the portlet's height varies with the
        // row count.
        getParent().layout(true, true);
    }

    @Override
    public void handleEvent(RestoreJobComponent.Event.ControlRestoreEvent event) {
        sendEvent(event);
    }
}
