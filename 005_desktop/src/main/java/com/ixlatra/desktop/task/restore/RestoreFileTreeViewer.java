package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.components.AppCheckboxTreeViewer;
import com.ixlatra.desktop.events.NodeCheckStateChangeEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.utils.RestoreFileFilter;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.Version;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Checkbox tree of files and their versions. At most one version per file stays checked. Checking
 * a file's default version is reported as a selection of the file node itself.
 */
public class RestoreFileTreeViewer extends AppCheckboxTreeViewer {

    public RestoreFileTreeViewer(Composite parent) {
        super(parent, SWT.BORDER);

        // Set up tree, add columns, and set column properties
        TreeColumn column = new TreeColumn(getTree(), SWT.LEFT);
        column.setText(CPText.getString(RestoreFileTreeViewer.class.getSimpleName() + ".name"));
        // The name column is wider on Windows and Solaris.
        int width = (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Solaris)) ? 280 : 180;
        column.setWidth(width);
        column.setResizable(true);

        column = new TreeColumn(getTree(), SWT.RIGHT);
        column.setText(CPText.getString(RestoreFileTreeViewer.class.getSimpleName() + ".size"));
        column.setWidth(55);
        column.setResizable(true);

        column = new TreeColumn(getTree(), SWT.RIGHT);
        column.setText(CPText.getString(RestoreFileTreeViewer.class.getSimpleName() + ".lastBackedUp"));
        column.setWidth(122);
        column.setResizable(true);

        // Add a check state listener, to deal with check state changes
        addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                final RestoreFileTreeNode node = (RestoreFileTreeNode) event.getElement();
                handleClick(node, event.getChecked());
            }
        });
    }

    private void handleClick(RestoreFileTreeNode node, boolean checked) {
        // Loading or Empty nodes cannot be selected
        if (node.isLoadingNode() || node.isEmptyNode()) {
            setChecked(node, false);
            return;
        }

        if (node.getVersion() != null) {
            // This node represents a non-loading, non-empty version. Only one version
            // may be checked at a time

            // Get parent
            final RestoreFileTreeNode parentNode = (RestoreFileTreeNode) node.getParent();

            // Keep track if the selected version is the default version
            boolean defaultVersion = (parentNode.getFileVersion().getTimestamp() == node.getVersion().getTimestamp());

            if (checked) {
                // Keep only one version selected
                final RestoreFileTreeNode previouslySelectedNode = enforceSingleVersionCheck(node);

                // If the previously checked version was the default one, the parent is no longer selected
                if (previouslySelectedNode != null
                        && parentNode.getFileVersion().getTimestamp() == previouslySelectedNode.getVersion()
                                .getTimestamp()) {
                    sendEvent(new NodeCheckStateChangeEvent(this, parentNode, false));
                }

                // A default version is recorded as selecting the parent, not the version itself. A
                // non-default version is recorded as itself.
                if (defaultVersion) {
                    // If the default version is checked, make sure the parent is checked
                    sendEvent(new NodeCheckStateChangeEvent(this, parentNode, true));
                    sendEvent(new NodeCheckStateChangeEvent(this, node, false));
                } else {
                    sendEvent(new NodeCheckStateChangeEvent(this, node, true));
                }
            } else {
                // If we are trying to uncheck a version, and it is the default
                // version, uncheck the parent
                if (defaultVersion) {
                    sendEvent(new NodeCheckStateChangeEvent(this, parentNode, false));
                } else {
                    sendEvent(new NodeCheckStateChangeEvent(this, node, false));
                }
            }
            // The file row's box follows the clicked version in both cases. The events above
            // decide which node is reported as selected.
            setChecked(parentNode, checked);
        } else {
            // This isn't a version
            sendEvent(new NodeCheckStateChangeEvent(this, node, checked));

            if (checked) {
                checkChildren(node);
            } else {
                uncheckChildren(node);
            }
        }

        // Runs before the count so that ancestors reflect the final child states.
        updateParents(node);
        // This is computed after all the check changes above, so it reflects the final state.
        boolean filesSelected = (getCheckedElements().length > 0);
        sendEvent(new TreeModifiedEvent(this, filesSelected));
    }

    public void displaySearchResult(RestoreFileTreeNode searchNode) {
        // Collapse all nodes, and expand the search node
        collapseAll();
        setExpandedState(searchNode, true);
    }

    /**
     * Enforces that only one version of the given node can be selected, by
     * unchecking all other versions of the node's parent.
     *
     * @param node
     *            - node to keep checked
     * @return the last other version that was checked and is now unchecked, or null
     */
    private RestoreFileTreeNode enforceSingleVersionCheck(RestoreFileTreeNode node) {
        // Uncheck all other versions
        RestoreFileTreeNode previousNode = null;
        // Scans every sibling. If several are checked, the last one found is returned, and all of
        // them are unchecked.
        for (FileTreeNode _node : node.getParent().getChildren()) {
            RestoreFileTreeNode childNode = (RestoreFileTreeNode) _node;
            if (!childNode.equals(node) && getChecked(childNode)) {
                previousNode = childNode;
                setChecked(childNode, false);
            }
        }
        return previousNode;
    }

    public void asyncUpdateChildren(final RestoreFileTreeNode node) {
        if (getTree().isDisposed()) {
            return;
        }

        // Deferred to the UI thread, so children loaded after a node was checked get checked as
        // well.
        getTree().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Acts only if the node is still checked when the job runs.
                if (!getTree().isDisposed() && getChecked(node)) {
                    checkChildren(node);
                }
            }
        });
    }

    /**
     * Checks all children of the given directory/searchNode node. Shows one default version for every file as checked.
     */
    public void checkChildren(RestoreFileTreeNode node) {
        // Directories and search nodes propagate the check recursively. File nodes instead pick a
        // single version.
        if (node.isSearchNode() || node.isDirectory()) {
            for (FileTreeNode child : node.getChildren()) {
                RestoreFileTreeNode childNode = (RestoreFileTreeNode) child;
                setChecked(childNode, true);
                checkChildren(childNode);
            }
        } else {
            // Node is a file. Check the default version
            RestoreFileTreeNode defaultVersion = null;
            RestoreFileTreeNode firstNonDeletedVersion = null;
            RestoreFileTreeNode checkedNode = null;
            // Iterate though all version children, looking for the default version
            for (FileTreeNode _node : node.getChildren()) {
                RestoreFileTreeNode childNode = (RestoreFileTreeNode) _node;
                if (childNode.getVersion() != null) {
                    // The "default" here is the first version child in list order.
                    if (defaultVersion == null) {
                        defaultVersion = childNode;
                    }
                    if (firstNonDeletedVersion == null && !childNode.getVersion().isDeleted()) {
                        firstNonDeletedVersion = childNode;
                    }
                    if (getChecked(childNode)) {
                        checkedNode = childNode;
                    }
                }
            }

            if (defaultVersion != null) {
                // Prefers the first non-deleted version. Only when every version is deleted does
                // it fall back to the first one. A version that is already checked is left alone.
                if (checkedNode == null) {
                    if (firstNonDeletedVersion != null) {
                        setChecked(firstNonDeletedVersion, true);
                    } else {
                        setChecked(defaultVersion, true);
                    }
                } else if (!defaultVersion.equals(checkedNode)) {
                    // A version other than the default one is checked,
                    // so uncheck the parent node
                    RestoreFileTreeNode parentNode = (RestoreFileTreeNode) defaultVersion.getParent();
                    sendEvent(new NodeCheckStateChangeEvent(this, parentNode, false));
                }
            }
        }
    }

    /**
     * Grays parents of node if the parent is not entirely checked; otherwise sets the parent's checked state to match
     * its children.
     */
    protected void updateParents(FileTreeNode node) {
        FileTreeNode parent = node.getParent();
        // The recursion stops at a root node.
        if (parent == null) {
            return;
        }

        boolean allChecked = true;
        boolean noneChecked = true;
        for (FileTreeNode child : parent.getChildren()) {
            // Only RestoreFileTreeNode children are counted. With none of them, both flags stay
            // true and the parent ends up checked.
            if (child instanceof RestoreFileTreeNode) {
                boolean checked = getChecked(child);
                allChecked &= checked;
                noneChecked &= !checked;
            }
        }

        if (allChecked || noneChecked) {
            setChecked(parent, allChecked);
            updateParents(parent);
        } else {
            // The parent is not entirely checked or unchecked
            setParentsGrayed(node, true);
        }
    }

    /**
     * Sets the gray-checked state of all ancestors of node.
     */
    public void setParentsGrayed(FileTreeNode node, boolean doSetGrayChecked) {
        if (node.getParent() != null) {
            setGrayChecked(node.getParent(), doSetGrayChecked);
            setParentsGrayed(node.getParent(), doSetGrayChecked);
        }
    }

    public void setTimestampFilter(long filterTimestamp) {
        // Replaces any existing filters, so at most this one timestamp filter is active.
        resetFilters();
        addFilter(new RestoreFileFilter(filterTimestamp));
    }

    private void uncheckChildren(RestoreFileTreeNode node) {
        if (node.getChildren() != null) {
            for (FileTreeNode child : node.getChildren()) {
                RestoreFileTreeNode childNode = (RestoreFileTreeNode) child;
                // Checked non-default versions are reported unchecked one by one, because the
                // default is covered by the parent's own event. A node that has version children
                // needs a non-null file version.
                if (childNode.getVersion() != null && getChecked(childNode)
                        && childNode.getVersion().getTimestamp() != node.getFileVersion().getTimestamp()) {
                    sendEvent(new NodeCheckStateChangeEvent(this, childNode, false));
                }
                // Uncheck the node and all its children
                setChecked(childNode, false);
                uncheckChildren(childNode);
            }
        }
    }

    @Override
    public boolean setChecked(Object element, boolean state) {
        // Any explicit check or uncheck clears the gray state. To gray a node, call setGrayChecked
        // after this.
        setGrayed(element, false);
        return super.setChecked(element, state);
    }

    /**
     * @return list of the selected versions
     */
    public List getSelectedVersions() {
        List<Version> selectedVersions = new ArrayList<Version>();
        List<FileTreeNode> selectedNodes = new ArrayList<FileTreeNode>();
        RestoreFileTreeModel model = (RestoreFileTreeModel) getInput();
        // The input must be a non-null RestoreFileTreeModel.
        getSelectedNodesHelper(model.getRootNodes(), selectedNodes);
        for (FileTreeNode _node : selectedNodes) {
            RestoreFileTreeNode node = (RestoreFileTreeNode) _node;
            // A version node contributes its own version; a file or directory node contributes its
            // file version's version.
            if (node.getVersion() != null) {
                selectedVersions.add(node.getVersion());
            } else if (node.getFileVersion() != null) {
                selectedVersions.add(node.getFileVersion().getVersion());
            }
        }
        return selectedVersions;
    }

    private void getSelectedNodesHelper(Collection<FileTreeNode> nodes, List<FileTreeNode> selectedNodes) {
        for (FileTreeNode node : nodes) {
            if (getChecked(node)) {
                // A checked search node stands for its results, so the walk descends into it. Any
                // other checked node is added without descending, so a checked directory
                // contributes itself rather than its children.
                if (node instanceof RestoreFileTreeNode && ((RestoreFileTreeNode) node).isSearchNode()) {
                    getSelectedNodesHelper(node.getChildren(), selectedNodes);
                } else {
                    selectedNodes.add(node);
                }
            } else {
                getSelectedNodesHelper(node.getChildren(), selectedNodes);
            }
        }
    }

    /**
     * Get the selected files that are not the default version.
     *
     * @return map of source path -> selected version
     */
    public Map getSelectedNonMatchingVersions() {
        Map<String, Version> nonMatchingVersions = new HashMap<String, Version>();
        Object[] selected = getCheckedElements();
        RestoreFileTreeNode node = null;
        RestoreFileTreeNode parent = null;
        for (Object obj : selected) {
            node = (RestoreFileTreeNode) obj;
            parent = (RestoreFileTreeNode) node.getParent();
            // Only versions whose timestamp differs from the parent file version's are kept.
            // Entries are keyed by source path, so there is one entry per file.
            if (node.getVersion() != null
                    && parent.getFileVersion().getVersion().getTimestamp() != node.getVersion().getTimestamp()) {
                nonMatchingVersions.put(parent.getFileVersion().getBackupFile().getSourcePath(), node.getVersion());
            }
        }
        return nonMatchingVersions;
    }

    @Override
    public void modelUpdate(Model model) {
        // Generic model updates are not expected here; handleModelUpdate is used instead. This
        // fires only when assertions are enabled.
        assert false;
    }

    public void handleModelUpdate(RestoreFileTreeModel model) {
        if (!getTree().isDisposed()) {
            getTree().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the job because the tree can be disposed before the job
                    // runs.
                    if (!getTree().isDisposed()) {
                        refresh();
                    }
                }
            });
        }
    }

}
