package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Formatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The size of the backup archive kept for a computer: for a destination (target), the archive of
 * this computer's files there; for a source, the archive of that computer's files here. It follows
 * the computer's backup stats.
 */
public class SpaceUsed extends AppComposite implements IModelObserver {

    private final Label size;
    private final BackupStatsModel stats;

    public SpaceUsed(Composite parent, ComputerModel computer, boolean target) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        size = new Label(this, SWT.NONE);
        size.setFont(CPFont.DEFAULT);
        if (computer != null) {
            final BackupStatsCollection all = BackupStatsCollection.getInstance();
            stats = target ? all.getTargetBackupStats(computer.getGuid()) : all.getSourceBackupStats(computer.getGuid());
            stats.addObserver(this);
            addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    stats.removeObserver(SpaceUsed.this);
                }
            });
            handleModelUpdate(stats);
        } else {
            stats = null;
        }
    }

    @Override
    public void handleModelUpdate(BackupStatsModel model) {
        size.setText(Formatter.getFileSizeString(model.getManifestSize()));
        layout(true, true);
    }
}
