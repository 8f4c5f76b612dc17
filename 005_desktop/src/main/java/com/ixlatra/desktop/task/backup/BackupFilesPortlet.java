/*
 * A dashboard group that lists each selected backup path with its icon, a name link, a file count
 * and a size, followed by a total row and buttons to change the selection or start a scan. It
 * observes a config model and a scan-stats model. Config updates rename the rows, hide the change
 * button when the path set is locked, and rebuild the rows only when the path set differs from the
 * clone kept in currentPathSet. Scan updates refresh each row, the total and the scan button. The
 * constructor handles the config update before the scan update because the scan handler reads
 * currentPathSet, which the config handler fills.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.ExecuteCommandAction;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupSelectionDialogAction;
import com.ixlatra.desktop.components.EllipsesLabel;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupFilesPortlet extends StyleableGroup implements IModelObserver {

    /**
     * The ID joins two simple class names, giving "BackupPanel.BackupFilesPortlet"; it is passed
     * to the superclass constructor.
     */
    public static final String ID = BackupPanel.class.getSimpleName() + "." + BackupFilesPortlet.class.getSimpleName();

    private final ScanStatsModel scanStats;
    private final ConfigModel serviceConfig;

    private final AppComposite backupPanel;
    private final GridFormBuilder form;
    private final GridFormBuilder totalForm;
    private final GridFormBuilder footerForm;

    /**
     * A clone of the config's path set, kept to detect later changes; it stays null until
     * createChildren runs.
     */
    private PathSet currentPathSet;
    /**
     * One row per selected path, in the order of the path set; the rows' widgets live in
     * pathsForm.
     */
    private final List<BackupPathRow> rows = new ArrayList<BackupPathRow>();

    private final GridFormBuilder pathsForm;
    private final Label totalSize;
    private final Button changeButton;
    private final Button scanButton;

    public BackupFilesPortlet(AppComposite parent, AppComposite panel, ConfigModel serviceConfig, ScanStatsModel ss) {
        super(parent, ID, SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        backupPanel = panel;

        this.serviceConfig = serviceConfig;
        this.serviceConfig.addObserver(this);

        scanStats = ss;
        scanStats.addObserver(this);

        // UI init

        // setup portlet
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));
        form = new CPGridFormBuilder(this);
        // files form
        pathsForm = form.createForm(4);

        // total form
        totalForm = form.createForm(1);
        totalSize = totalForm.createLabel();
        totalSize.setFont(CPFont.DEFAULT_TITLE);

        // buttons form
        footerForm = form.createForm(2);

        changeButton = footerForm.createButton("changeButton");
        changeButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowSettingsBackupSelectionDialogAction());
            }
        });
        scanButton = footerForm.createButton("scanButton");
        scanButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Sends the command string "backup.scan true"; the button is enabled only when no
                // scan is running and the path set is not empty.
                ActionManager.run(new ExecuteCommandAction("backup.scan true"));
            }
        });

        handleModelUpdate(this.serviceConfig);
        handleModelUpdate(scanStats);

        layoutControls();
    }

    public void layoutControls() {
        form.layout().margin(15, 16, 15, 15);

        // files
        pathsForm.layout().compact().spacing(5, 1);
        form.layout(pathsForm).fill(true, false);

        // total row
        form.layout(totalForm).fill(true, false);
        totalForm.layout().compact();
        totalForm.layout(totalSize).fill(true, false).align(SWT.RIGHT, SWT.DEFAULT);

        // buttons
        form.layout(footerForm).fill(true, false);
        footerForm.layout().compact();
        // The change button is indented 20 pixels, or 15 on macOS.
        int moreMargin = 5;
        if (SystemProperties.isOs(Os.Macintosh)) {
            moreMargin = 0;
        }
        footerForm.layout(changeButton).indentX(15 + moreMargin);
        footerForm.layout(scanButton).fill(true, false).align(SWT.RIGHT, SWT.DEFAULT);

        // Lays out the whole parent tree with the changed flag set, so new widget sizes take
        // effect.
        getParent().layout(true, true);
    }

    /*------------------------------------------------------------------------------------------------
      ------------------------------------------------------------------------------------------------
      -----------------------------------    Model Updates -------------------------------------------
      ------------------------------------------------------------------------------------------------
      ------------------------------------------------------------------------------------------------*/

    /*------------------------------------------------------------------------------------------------
     * -----------------------------------  ScanStats -------------------------------------------
     ------------------------------------------------------------------------------------------------
     ------------------------------------------------------------------------------------------------*/
    public void handleModelUpdate(ScanStatsModel model) {
        for (BackupPathRow row : rows) {
            row.handleModelUpdate(model);
        }
        createTotalRow();
        // Needs currentPathSet to be filled already, which is why the config update must come
        // first.
        boolean enableScan = !model.isScanning() && !currentPathSet.isEmpty();
        scanButton.setEnabled(enableScan);
        layout(true, true);
    }

    /*------------------------------------------------------------------------------------------------
     * -----------------------------------  Config -------------------------------------------
     ------------------------------------------------------------------------------------------------
     ------------------------------------------------------------------------------------------------*/
    public void handleModelUpdate(ConfigModel model) {
        // update the names to reflect the config
        for (BackupPathRow row : rows) {
            row.updateName();
        }

        // A locked path set hides the change button, so the selection cannot be edited from here.
        boolean pathsLocked = serviceConfig.getPathSet().isLocked();
        SWTUtil.setVisible(changeButton, !pathsLocked);

        // check for path changes
        if (currentPathSet == null || !currentPathSet.matches(serviceConfig.getPathSet().getValue())) {
            // path set has changed (or been added)
            disposeChildren();
            // Rows are rebuilt in full rather than merged; old widgets are disposed first, so the
            // new ones are the only cells in the four-column form.
            createChildren();
        }

        // With no selected paths, the paths form and the scan button are left out of the layout
        // altogether.
        form.layout(pathsForm).include(!rows.isEmpty());
        footerForm.layout(scanButton).include(!rows.isEmpty());
        backupPanel.layout(true, true);
    }

    private void createChildren() {
        if (serviceConfig.getPathSet() == null) {
            return;
        }
        // The set is cloned so that later edits to the config's set can still be detected by
        // matches.
        currentPathSet = (PathSet) serviceConfig.getPathSet().getValue().clone();
        if (currentPathSet != null) {
            for (Path path : currentPathSet.getAllPaths()) {
                // Only selected paths get a row; unselected paths stay in the set but are not
                // shown.
                if (path.isSelected()) {
                    BackupPathRow row = new BackupPathRow(pathsForm, path);
                    rows.add(row);
                }
            }
        }
    }

    private void disposeChildren() {
        if (!rows.isEmpty()) {
            for (BackupPathRow row : rows) {
                row.dispose();
            }
            rows.clear();
        }
    }

    /*------------------------------------------------------------------------------------------------
     * -----------------------------------   Total Row -------------------------------------------
     ------------------------------------------------------------------------------------------------
     ------------------------------------------------------------------------------------------------*/
    private void createTotalRow() {
        int files = scanStats.getTotalFiles();
        long size = scanStats.getTotalSize();

        // For example, 12 files and a size of 2048 bytes become a single total label built from
        // the pluralised count and the formatted size.
        String filesText = CPText.getPlural("file", files);
        String sizeText = CPFormatter.getFileSizeString(size);
        String totalText = getString("total", filesText, sizeText);
        totalSize.setText(totalText);

        // The total row is hidden only when both the file count and the size are zero.
        form.layout(totalForm).visible((files > 0 || size > 0));
    }

    /*------------------------------------------------------------------------------------------------
     * -----------------------------------   PathRow -------------------------------------------
     ------------------------------------------------------------------------------------------------
     ------------------------------------------------------------------------------------------------*/

    public class BackupPathRow {
        private final Path path;
        private final Label icon;
        private final Link name;
        private final Label files;
        private final Label size;
        private final EllipsesLabel progress;
        private boolean scanning;
        private final String cmd;
        private boolean directory;
        private boolean alias;

        public BackupPathRow(GridFormBuilder form, Path path) {
            // ui
            this.path = path;
            // The compare path doubles as the argument for opening a file browser; without a
            // value, the name is plain text with no click handler.
            this.cmd = this.path.getComparePath();
            icon = form.createLabel();
            directory = path.isDirectory();
            // Only a RemotePath can be an alias; any other path starts as a non-alias.
            alias = (path instanceof RemotePath ? ((RemotePath) path).isAlias() : false);
            Image img = FileUtils.getIcon(path);
            icon.setImage(img);
            // The icon column is fixed to the image's width and aligned to the top, so wrapped
            // names do not shift it.
            GridLayoutDataBuilder.create(icon).size(img.getBounds().width, SWT.DEFAULT).align(SWT.DEFAULT, SWT.TOP);

            name = form.createLink();
            // A width hint of 50 with horizontal fill lets the name take the remaining space and
            // shrink before the count columns do.
            GridLayoutDataBuilder.create(name).size(50, SWT.DEFAULT).align(SWT.DEFAULT, SWT.TOP).fill(true, false);

            files = form.createLabel();
            GridLayoutDataBuilder.create(files).align(SWT.RIGHT, SWT.TOP);

            size = form.createLabel();
            GridLayoutDataBuilder.create(size).align(SWT.RIGHT, SWT.TOP);

            // set up progress
            progress = new EllipsesLabel(form.getComposite());
            progress.setText("progress");
            // Progress spans two columns, covering the files and size cells, and is hidden until
            // this row's path is being scanned.
            GridLayoutDataBuilder.create(progress).align(SWT.RIGHT, SWT.TOP).span(2, 1);
            SWTUtil.setVisible(progress, false);

            if (LangUtils.hasValue(cmd)) {
                name.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new LaunchFileBrowserAction(cmd));
                    }
                });
            }

            // force initial draw
            handleModelUpdate(scanStats);
            updateName();
        }

        public void dispose() {
            // The name doubles as the disposed flag; all five widgets are disposed together, so
            // checking one is enough.
            if (!name.isDisposed()) {
                icon.dispose();
                name.dispose();
                files.dispose();
                size.dispose();
                progress.dispose();
            }
        }

        public boolean isDisposed() {
            return name.isDisposed();
        }

        public void updateName() {
            boolean showFullPath = serviceConfig.getConfig().serviceUI.showFullFilePath.getValue();
            String pathName = serviceConfig.getDisplayName(path, showFullPath);
            if (LangUtils.hasValue(cmd)) {
                // The anchor tags make the Link show the name as clickable; a click opens a file
                // browser with the compare path.
                name.setText("<a>" + pathName + "</a>");
            } else {
                name.setText(pathName);
            }
        }

        public void handleModelUpdate(ScanStatsModel ss) {
            // The counts are cleared first, so a row with no scan data shows blanks; while
            // scanning they are hidden anyway.
            this.files.setText("");
            this.size.setText("");
            if (!ss.isEmpty()) {
                ScanPath currentScanPath = ss.getCurScanPath();
                ScanPath scanPath = ss.getScanPath(path.getSafePath());
                if (scanPath != null) {
                    // The icon is rebuilt only when the directory or alias flag differs from the
                    // last one seen.
                    if (directory != scanPath.isDirectory() || alias != scanPath.isAlias()) {
                        directory = scanPath.isDirectory();
                        alias = scanPath.isAlias();
                        Image img = FileUtils.getIcon(scanPath.getPath(), scanPath.isDirectory(), scanPath.isAlias());
                        icon.setImage(img);
                    }
                    // The comparison is by object identity: the row counts as scanning only if its
                    // ScanPath is the one currently being scanned.
                    boolean s = currentScanPath == scanPath;
                    // While scanning stays true, repeated updates return here, so the progress
                    // label keeps running and is not restarted.
                    if (scanning == s && s) { // was true before and is still true
                        return; // nothing changed
                    }
                    // something changed
                    scanning = s;
                    SWTUtil.setVisible(progress, scanning);
                    SWTUtil.setVisible(files, !scanning);
                    SWTUtil.setVisible(size, !scanning);
                    if (scanning) {
                        progress.start();
                    } else {
                        progress.stop();
                        // Counts appear only once this path has finished scanning; otherwise the
                        // cleared labels stay blank.
                        if (scanPath.isScanned()) {
                            String filesText = CPText.getPlural("file", scanPath.getTotalFiles());
                            files.setText(filesText);
                            String sizeText = CPFormatter.getFileSizeString(scanPath.getTotalSize());
                            size.setText(sizeText);
                        }
                    }
                }
            }
        }
    }

    private static class FilesToBackUp {
    }

}
