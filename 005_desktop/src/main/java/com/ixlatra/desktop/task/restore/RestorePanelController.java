/*
 * Connects a RestorePanel to the backend Services: it registers for panel, tree, portlet and
 * service events, sends queries, and feeds the results into the RestoreFileTreeModel. Service
 * results are kept only when their source and target ids match the panel's. Checking tree nodes
 * records RestorePaths in restorePathSet and single-version picks in versionExceptions, while
 * sizeCache holds per-FileId counts taken from node data or FileContents results; calculateSizes
 * combines the three for the count label and for the restore job. A RestoreEvent turns the path
 * set and the exceptions into restore groups, and a successful response tagged with this
 * controller clears all state.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.NodeCheckStateChangeEvent;
import com.ixlatra.desktop.events.RestorePanelEvent;
import com.ixlatra.desktop.events.service.ABackupQueryResultEvent;
import com.ixlatra.desktop.events.service.FileContentsResultEvent;
import com.ixlatra.desktop.events.service.FileVersionsResultEvent;
import com.ixlatra.desktop.events.service.RestoreFileSearchResultEvent;
import com.ixlatra.desktop.events.service.VersionsResultEvent;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.IListener;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RestorePanelController implements RestorePanelEvent.Listener, MessageItem.Event.Listener,
        RestorePanel.Event.Listener {

    /**
     * Mutable accumulator filled by calculateSizes; the counts may go negative while it runs and
     * are clamped at the end.
     */
    private static class FileTotals {
        int numDirs;
        int numFiles;
        long numBytes;
    }

    private final RestorePanel restorePanel;
    private final RestoreFileTreeModel restoreFileTreeModel;

    /**
     * Holds every path the user has checked or unchecked, each carrying its selected flag;
     * unchecked entries stay in the set so their sizes can be subtracted.
     */
    private final PathSet restorePathSet = new PathSet();
    /**
     * Keyed by the owning file's RestorePath, so each file holds at most one chosen version and
     * checking another version of the same file replaces the first.
     */
    private final Map<Path, RestoreFileTreeNode> versionExceptions = new HashMap<Path, RestoreFileTreeNode>();
    /**
     * Directory, file and byte counts per FileId, used only for paths that also appear in
     * restorePathSet.
     */
    private final Map<FileId, FileContents> sizeCache = new HashMap<FileId, FileContents>();

    private final Services services;

    private final IListener listener;

    public RestorePanelController(RestorePanel restorePanel) {
        // Every registration below uses this UIListener wrapper around the controller and the
        // panel.
        this.listener = new UIListener(this, restorePanel);
        this.restoreFileTreeModel = restorePanel.getRestoreFileTreeModel();
        this.restorePanel = restorePanel;

        // Listen for RestorePanel events
        RestorePanelEvent.Util.addListeners(this.restorePanel, listener);

        // Listen for RestorePortlet events
        this.restorePanel.getRestoringPortlet().addListener(listener,
                RestoreJobComponent.Event.ControlRestoreEvent.class);

        // Add a listener to the TreeViewer to handle node state changes (selected/unselected)
        this.restorePanel.getTree().addListener(listener, NodeCheckStateChangeEvent.class);

        // listen for IEvent's on the RestorePanel
        this.restorePanel.addListener(listener);

        services = Services.getInstance();
        // The null check guards only this registration; the query handlers below call services
        // without checking it.
        if (services != null) {
            // Listen for query results and responses coming from the service
            services.addListener(listener, RestoreFileSearchResultEvent.class, FileVersionsResultEvent.class,
                    VersionsResultEvent.class, FileContentsResultEvent.class, AddRestoreResponseMessage.class,
                    VerifyGuestDataPasswordResponseMessage.class);
        }
    }

    public void reset() {
        // Source and target ids of 0 mean no default is preselected.
        reset(0, 0);
    }

    public void reset(long defaultTargetId, long defaultSourceId) {
        clear();
        restorePanel.setDefaults(defaultTargetId, defaultSourceId);
    }

    private void clear() {
        restoreFileTreeModel.clear();
        sizeCache.clear();
        // The tree stays disabled until a FileVersionsResultEvent with at least one entry enables
        // it again.
        restorePanel.getTree().getTree().setEnabled(false);
        restorePathSet.clear();
        versionExceptions.clear();
    }

    public boolean isEventForUs(ABackupQueryResultEvent event) {
        // Both ids must match, so results from a query made for an earlier source or target are
        // dropped.
        final boolean sourceMatch = event.getBackupQueryData().getSourceId() == restorePanel.getSourceId();
        final boolean targetMatch = event.getBackupQueryData().getTargetId() == restorePanel.getTargetId();
        return sourceMatch && targetMatch;
    }

    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {}

    public void handleEvent(RestoreFileSearchResultEvent event) {
        if (!isEventForUs(event)) {
            return;
        }
        restoreFileTreeModel.setSearchResult(event.getFileVersionSet());
        restorePanel.asyncExpandToSearch();
    }

    public void handleEvent(FileVersionsResultEvent event) {
        if (!isEventForUs(event)) {
            return;
        }

        final FileVersionSet fileVersionSet = event.getFileVersionSet();
        final List<FileVersion> fileVersions = fileVersionSet.getFileVersions();
        final int size = fileVersions.size();
        if (size > 0) {
            // If this is a single directory, then we immediately request all its children
            restorePanel.asyncSetRestoreFileTreeEnabled(true);
            // Marks results for the root query so the model can treat them as top-level entries.
            final boolean top = FileId.ROOT_ID.equals(event.getBackupQueryData().getFileId()) ? true : false;
            final Collection<RestoreFileTreeNode> updatedNodes = this.restoreFileTreeModel.addFileVersionSet(
                    fileVersionSet, top);
            final Iterator<RestoreFileTreeNode> iter = updatedNodes.iterator();
            while (iter.hasNext()) {
                final RestoreFileTreeNode updatedNode = iter.next();
                restorePanel.getTree().asyncUpdateChildren(updatedNode);
            }
            final FileVersion firstFileVersion = fileVersions.get(0);
            // A lone directory is opened automatically: its children are requested at the same
            // timestamp and the tree expands to it; a chain of single directories repeats this as
            // each result comes back here.
            if ((size == 1) && firstFileVersion.isDirectoryAndNotBundle()) {
                services.getChildrenFileVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                        firstFileVersion.getFileId(), event.getBackupQueryData().getTimestamp(),
                        restorePanel.isIncludeDeleted(), restorePanel.getDataPassword());
                restorePanel.asyncExpandToNode(firstFileVersion.getFileId());
            } else {
                // Find all the history for the deleted files
                final Iterator<FileVersion> versionIterator = fileVersions.iterator();
                while (versionIterator.hasNext()) {
                    final FileVersion fileVersion = versionIterator.next();
                    // if not a directory and deleted, then get all versions of it
                    if (!fileVersion.isDirectoryAndNotBundle() && fileVersion.getVersion().isDeleted()) {
                        services.getAllVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                                fileVersion.getFileId());
                    }
                }
            }
            restorePanel.asyncSetRestoreFileTreeEnabled(true);
        } else {
            // No children, so check the model to see if it is still empty
            if (restoreFileTreeModel.isEmpty()) {
                restoreFileTreeModel.clear();
                restorePanel.asyncSetRestoreFileTreeEnabled(false);
            } else if (size == 0) {
                // set a model sourceParent node with no children. Empty node = no children.
                restoreFileTreeModel.setNoChildren(event.getBackupQueryData().getFileId());
            }
        }
    }

    public void handleEvent(VersionsResultEvent event) {
        if (!isEventForUs(event)) {
            return;
        }
        final Collection<RestoreFileTreeNode> updatedNodes = this.restoreFileTreeModel.addVersionSet(event
                .getBackupQueryData().getFileId(), event.getVersionSet());
        final Iterator<RestoreFileTreeNode> iter = updatedNodes.iterator();
        while (iter.hasNext()) {
            final RestoreFileTreeNode updatedNode = iter.next();
            restorePanel.getTree().asyncUpdateChildren(updatedNode);
        }
    }

    public void handleEvent(FileContentsResultEvent event) {
        if (!isEventForUs(event)) {
            return;
        }
        final FileContents contents = event.getFileContents();
        // Empty contents are not cached, but the label is still recounted.
        if (!contents.isEmpty()) {
            sizeCache.put(contents.getFileId(), contents);
        }
        // The label is recounted even for empty contents, so a pending "calculating" label is
        // always replaced.
        FileTotals totals = calculateSizes();
        restorePanel.setFileCountLabel(totals.numDirs, totals.numFiles, totals.numBytes);

    }

    public void handleEvent(NodeCheckStateChangeEvent event) {
        RestoreFileTreeNode node = event.getRestoreFileTreeNode();
        // Checking a search node applies the same state to each of its children instead of the
        // node itself.
        if (node.isSearchNode()) {
            List<FileTreeNode> children = node.getChildren();
            for (FileTreeNode child : children) {
                RestoreFileTreeNode restoreChild = (RestoreFileTreeNode) child;
                handleCheck(restoreChild, event.isChecked());
            }
        } else {
            handleCheck(node, event.isChecked());
        }
    }

    private void handleCheck(RestoreFileTreeNode node, boolean checked) {
        boolean calcSizes = true;
        final FileVersion fileVersion = node.getFileVersion();
        if (fileVersion != null) {
            final BackupFile backupFile = fileVersion.getBackupFile();
            final FileId fileId = backupFile.getFileId();
            final RestorePath path = backupFile.getRestorePath();
            // The selected flag is set on the path object itself before it is added, and
            // calculateSizes reads that flag later.
            path.setSelected(checked);
            this.restorePathSet.addPath(path);
            // When the node already carries its counts, they are cached without a service query;
            // an existing cache entry is kept.
            if (node.isSizeInfoLoaded()) {
                if (sizeCache.get(fileId) == null) {
                    FileContents fileContents = new FileContents(fileVersion.getFileId());
                    fileContents.setNumDirectories(node.getDirectories());
                    fileContents.setNumFiles(node.getFiles());
                    fileContents.setSize(node.getSize());
                    sizeCache.put(fileId, fileContents);
                }
            } else if (checked && !sizeCache.containsKey(fileId)) {
                // calculate file stats for folders and bundles
                long timestamp = restorePanel.getVersionTimestamp();
                services.getFileContents(restorePanel.getSourceId(), restorePanel.getTargetId(),
                        fileVersion.getFileId(), timestamp, restorePanel.isIncludeDeleted());
                restorePanel.setFileCountLabelCalculating();
                calcSizes = false;
            }
        } else if (node.getVersion() != null) {
            // Version object. Check if we're adding or removing it.

            final RestoreFileTreeNode parent = (RestoreFileTreeNode) node.getParent();
            // The exception is keyed by the parent file's restore path, which is also what the
            // restore job receives for that group.
            final RestorePath path = parent.getFileVersion().getBackupFile().getRestorePath();

            if (checked) {
                versionExceptions.put(path, node);
            } else {
                versionExceptions.remove(path);
            }
        }

        if (calcSizes) {
            FileTotals totals = calculateSizes();
            restorePanel.setFileCountLabel(totals.numDirs, totals.numFiles, totals.numBytes);
        }
    }

    private FileTotals calculateSizes() {
        FileTotals totals = new FileTotals();
        // Locks the set while iterating; sizeCache itself is read without a lock.
        synchronized (this.restorePathSet) {
            for (Object element : restorePathSet.getAllPaths()) {
                final Path path = (Path) element;
                final FileContents fileContents = sizeCache.get(path.getFileId());
                if (fileContents != null) {
                    // Selected paths add and unselected ones subtract; for example, a checked
                    // folder holding 10 files with an unchecked subfolder holding 3 gives 10 - 3 =
                    // 7 files, provided both are cached.
                    if (path.isSelected()) {
                        totals.numDirs += fileContents.getNumDirectories();
                        totals.numFiles += fileContents.getNumFiles();
                        totals.numBytes += fileContents.getSize();
                    } else {
                        totals.numDirs -= fileContents.getNumDirectories();
                        totals.numFiles -= fileContents.getNumFiles();
                        totals.numBytes -= fileContents.getSize();
                    }
                }
            }
        }

        synchronized (this.versionExceptions) {
            // Each chosen version counts as one file with its source length in bytes.
            for (RestoreFileTreeNode node : this.versionExceptions.values()) {
                totals.numFiles++;
                totals.numBytes += node.getVersion().getSourceLength();
            }
        }
        // Negative totals, such as an unchecked subfolder whose parent was never counted (0 - 3 =
        // -3), are shown as 0.
        totals.numDirs = Math.max(totals.numDirs, 0);
        totals.numFiles = Math.max(totals.numFiles, 0);
        totals.numBytes = Math.max(totals.numBytes, 0);

        return totals;

    }

    public void handleEvent(RestoreJobComponent.Event.ControlRestoreEvent event) {
        services.controlRestore(event.getRestoreId(), event.getAction());
    }

    public void handleEvent(RestorePanelEvent.ReloadTreeEvent event) {
        final long sourceId = restorePanel.getSourceId();
        final long targetId = restorePanel.getTargetId();
        clear();
        // Ids below 1 mean no source or target is chosen, so the tree is left cleared and nothing
        // is requested.
        if ((sourceId < 1) || (targetId < 1)) {
            return;
        }
        restoreFileTreeModel.setLoading(true);
        // request the children of the root
        services.getChildrenFileVersions(sourceId, targetId, FileId.ROOT_ID, event.getTimestamp(), restorePanel.isIncludeDeleted(), restorePanel.getDataPassword());
    }

    public void handleEvent(RestorePanelEvent.FileSearchEvent event) {
        restoreFileTreeModel.setSearching();
        // Builds a case-insensitive regular expression that matches the text anywhere; for example
        // "report" becomes "(?i).*report.*".
        String pattern = "(?i).*" + event.getSearchText() + ".*";
        services.searchFileVersions(restorePanel.getSourceId(), restorePanel.getTargetId(), pattern, event.getTimestamp(), restorePanel.isIncludeDeleted(), restorePanel.getDataPassword());
    }

    public void handleEvent(RestorePanelEvent.LoadFileVersionsEvent event) {
        final FileVersion fileVersion = event.getFileVersion();
        if ((fileVersion == null) || (fileVersion.getBackupFile() == null)) {
            return;
        }
        // Directories load their children, and any other entry loads its full version history.
        if (fileVersion.isDirectoryAndNotBundle()) {
            services.getChildrenFileVersions(restorePanel.getSourceId(), restorePanel.getTargetId(),
                    fileVersion.getFileId(), event.getTimestamp(), restorePanel.isIncludeDeleted(), restorePanel.getDataPassword());
        } else {
            services.getAllVersions(restorePanel.getSourceId(), restorePanel.getTargetId(), fileVersion.getFileId());
        }
    }

    public void handleEvent(RestorePanelEvent.RestoreEvent event) {
        long timestamp = restorePanel.getVersionTimestamp();

        RestoreJob job = event.getJob();
        // Outside Windows, the job records the user id and group id of the running process.
        if (!SystemProperties.isOs(Os.Windows)) {
            long uid = PosixProcessCommands.getuid();
            job.setOsUid(uid);
            long gid = PosixProcessCommands.getgid();
            job.setOsGid(gid);
        }
        // The checked paths form one group at the panel's timestamp; each chosen version then
        // becomes its own single-path group at that version's timestamp.
        job.addRestoreGroup(this.restorePathSet, timestamp);
        for (Path exceptionPath : versionExceptions.keySet()) {
            RestoreFileTreeNode exceptionNode = versionExceptions.get(exceptionPath);
            PathSet exceptionPathSet = new PathSet();
            exceptionPathSet.addPath(exceptionPath);
            job.addRestoreGroup(exceptionPathSet, exceptionNode.getVersion().getTimestamp());
        }

        // Uses the same totals as the on-screen label, version exceptions included.
        FileTotals totals = calculateSizes();
        job.setNumFilesToRestore(totals.numFiles);
        job.setNumBytesToRestore(totals.numBytes);

        // The controller is passed as context so that the AddRestoreResponseMessage handler can
        // recognize its own response.
        services.restoreFiles(job, this);
    }

    public void handleEvent(AddRestoreResponseMessage msg) {
        // Compared by identity, so responses to requests sent by other controllers are ignored.
        if (msg.getContext() != this) {
            return;
        }
        if (msg.isSuccess()) {
            // After a successful restore request, all selections, caches and the tree are cleared,
            // and the panel defaults are set with ids of 0.
            reset();
        } else {
            restorePanel.showErrors(msg.getErrors());
        }
    }

    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {}

    public void handleEvent(RestorePanel.Event.GuestDataPasswordEvent event) {
        // Sent with this controller as context; the response is matched and passed to the panel by
        // the handler below.
        services.sendVerifyGuestDataPassword(event.getUserId(), event.getPassword(), this);
    }

    public void handleEvent(VerifyGuestDataPasswordResponseMessage event) {
        if (event.getContext() != this) {
            return;
        }
        restorePanel.handleEvent(event);
    }
}
