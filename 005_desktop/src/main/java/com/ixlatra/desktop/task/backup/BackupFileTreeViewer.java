/*
 * A checkbox tree viewer that keeps its own checked and grayed state in two string sets keyed by
 * each node's compare path. Because state is read from the sets, any node object with a stored
 * path reads as checked. The check-state listener handles user clicks. It refuses checks on
 * ignored and loading nodes; otherwise it applies the new state to the node, to its loaded subtree
 * and, through updateParents, up the ancestor chain, then sends a check event and a modified
 * event. setChecked and setGrayed write both the sets and the widget, while getChecked and
 * getGrayed read only the sets. A path is never in both sets, because adding it to one removes it
 * from the other.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.components.AppCheckboxTreeViewer;
import com.ixlatra.desktop.events.TreeCheckEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.model.BackupFileTreeNode;
import com.ixlatra.desktop.model.FileTreeNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class BackupFileTreeViewer extends AppCheckboxTreeViewer {

    private final Set<String> checkedNodes = new HashSet<String>();
    private final Set<String> grayedNodes = new HashSet<String>();

    public BackupFileTreeViewer(Composite parent) {
        super(parent, SWT.BORDER);

        addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                BackupFileTreeNode node = (BackupFileTreeNode) event.getElement();
                BackupFileTreeViewer self = BackupFileTreeViewer.this; // anonymous class so readability

                // The first call may return early if the sets already say unchecked; the direct
                // super call makes sure the checkbox the user just clicked is cleared anyway.
                if (node.isIgnore() || node.isLoadingNode()) {
                    self.setChecked(node, false);
                    BackupFileTreeViewer.super.setChecked(node, false);
                } else {
                    boolean checked = event.getChecked();
                    // Gray is cleared first so that the clicked node ends up either fully checked
                    // or fully unchecked.
                    self.setGrayed(node, false);
                    self.setChecked(node, checked);
                    // Only children that are already loaded are walked; children loaded later take
                    // whatever the sets hold for their paths.
                    if (node.isChildrenLoaded()) {
                        self.setSubtreeChecked(node, checked);
                    }
                    self.updateParents(node, checked);

                    self.sendEvent(new TreeCheckEvent(node, checked));
                    self.sendEvent(new TreeModifiedEvent(node, true));
                }
            }
        });
    }

    /**
     * Clears the tracked checked and grayed state.
     */
    public void reset() {
        // The widget checkboxes are left as they are; only the sets are emptied, so no stored path
        // reads as checked afterwards.
        checkedNodes.clear();
        grayedNodes.clear();
    }

    /**
     * Ignores nodes marked as ignored.
     */
    private boolean isSomeChildrenChecked(FileTreeNode node) {
        // The parent's children must be loaded; a null list would throw here.
        for (FileTreeNode childNode : node.getChildren()) {
            if (!(childNode instanceof BackupFileTreeNode)) {
                continue; // skip, only interested in BackupTreeNodes
            }
            BackupFileTreeNode backupNode = (BackupFileTreeNode) childNode;

            if (backupNode.isIgnore()) {
                continue; // skip these, they will never be "checked" or "grayed"
            }

            boolean childChecked = getChecked(backupNode);
            boolean childGrayed = getGrayed(backupNode);
            // A grayed child counts as a partial selection, so it is enough to gray the parent.
            if (childGrayed || childChecked) { // true as soon as we get one successfully checked child
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively checks and updates all of the parents of a node
     *
     * @param node         - node to start at
     * @param childChecked - the state of the child node, if true, we do not need to do any further checks to our parent
     *                     nodes since they will definetely also have to be checked or grayed
     */
    public void updateParents(FileTreeNode node, boolean childChecked) {
        FileTreeNode parent = node.getParent();
        if (parent == null) {
            return;
        }
        boolean checked = getChecked(parent);
        boolean grayed = getGrayed(parent);
        // A fully checked parent of a checked child, or of an ignored or loading child, is left
        // alone, and the climb stops there.
        if (!checked || grayed || (!getChecked(node) && node.isCheckable())) {
            // For example, unchecking the only checked child of a checked parent gives false here,
            // so the parent loses both gray and check and the climb continues with false. Checking
            // a child under an unchecked parent grays that parent and every ancestor the climb
            // reaches.
            boolean some = childChecked || isSomeChildrenChecked(parent);
            setGrayed(parent, some);
            if (!some) {
                // Gray was already cleared just above, so this leaves the parent in neither set.
                setChecked(parent, false);
            }
            updateParents(parent, some);
        }
    }

    @Override
    public boolean setChecked(Object node, boolean checked) {
        // An unchanged state returns without touching the widget, which is why the listener also
        // calls the superclass directly.
        if (getChecked(node) == checked) {
            return checked;
        } else {
            BackupFileTreeNode backupFileTreeNode = (BackupFileTreeNode) node;
            // A node without a path is never stored in either set, so it always reads unchecked,
            // but its widget checkbox is still updated.
            if (backupFileTreeNode.getPath() != null) {
                if (checked) {
                    checkedNodes.add(backupFileTreeNode.getComparePath());
                    grayedNodes.remove(backupFileTreeNode.getComparePath());
                } else {
                    checkedNodes.remove(backupFileTreeNode.getComparePath());
                }
            }
            return super.setChecked(node, checked);
        }
    }

    @Override
    public boolean getChecked(Object node) {
        BackupFileTreeNode backupFileTreeNode = (BackupFileTreeNode) node;
        if (backupFileTreeNode.getPath() != null) {
            return checkedNodes.contains(backupFileTreeNode.getComparePath());
        }
        return false;
    }

    public boolean getGrayed(Object node) {
        BackupFileTreeNode backupFileTreeNode = (BackupFileTreeNode) node;
        if (backupFileTreeNode.getPath() != null) {
            return grayedNodes.contains(backupFileTreeNode.getComparePath());
        }
        return false;
    }

    @Override
    public boolean setGrayed(Object node, boolean grayed) {
        if (getGrayed(node) == grayed) {
            return grayed;
        }
        BackupFileTreeNode backupFileTreeNode = (BackupFileTreeNode) node;
        if (backupFileTreeNode.getPath() != null) {
            if (grayed) {
                grayedNodes.add(backupFileTreeNode.getComparePath());
                checkedNodes.remove(backupFileTreeNode.getComparePath());
            } else {
                grayedNodes.remove(backupFileTreeNode.getComparePath());
            }
        }
        // This goes to the superclass method because this class's own setGrayChecked throws.
        return super.setGrayChecked(node, grayed);
    }

    @Override
    public boolean setGrayChecked(Object element, boolean state) {
        // This throws so that every gray change goes through setGrayed and keeps the two sets in
        // step with the widget.
        throw new RuntimeException("Never call this.");
    }

    public void setSubtreeChecked(FileTreeNode node, boolean state) {
        // When clearing, gray is removed first so the node ends up in neither set.
        if (!state) {
            setGrayed(node, false);
        }
        setChecked(node, state);
        if (node.getChildren() != null) {
            Iterator iterator = node.getChildren().iterator();
            while (iterator.hasNext()) {
                FileTreeNode childNode = (FileTreeNode) iterator.next();
                // Ignored children are skipped together with their whole subtrees.
                if (!childNode.isIgnore()) {
                    setSubtreeChecked(childNode, state);
                }
            }
        }
    }

}
