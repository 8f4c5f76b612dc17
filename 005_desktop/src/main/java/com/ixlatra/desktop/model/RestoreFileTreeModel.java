/*
 * Holds the restore browser's file tree as two parallel structures: the main tree of backed-up
 * files and a search-result subtree, each indexed by FileId. Background loaders add a directory's
 * children through addFileVersionSet, or a file's versions through addVersionSet, and each call
 * marks the parent as loaded so that a repeated load adds nothing. getRootNodes builds the list
 * shown at the top level, substituting an unavailable, loading or empty placeholder when needed.
 * Every mutating method except setLoading and setUnavailable calls notifyUpdate.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RestoreFileTreeModel extends Model {

	/**
	 * Maps each node in the main tree by its file id, so children can be attached to their parent
	 * when they arrive.
	 */
	private final HashMap<FileId, RestoreFileTreeNode> nodeCache = new HashMap<FileId, RestoreFileTreeNode>();
	/**
	 * Indexes the nodes under the search-result node the same way; setSearching and clear empty
	 * it.
	 */
	private final HashMap<FileId, RestoreFileTreeNode> searchCache = new HashMap<FileId, RestoreFileTreeNode>();
	private final Collection<FileTreeNode> rootRestoreFileNodes = new ArrayList<FileTreeNode>();
    private RestoreFileTreeNode searchResult;
    private boolean loading;
    private RestorePanel.UnavailableReason unvailableReason;

	public synchronized Collection<RestoreFileTreeNode> addFileVersionSet(FileVersionSet fileVersionSet, boolean top) {
		final ArrayList<RestoreFileTreeNode> updatedNodes = new ArrayList<RestoreFileTreeNode>();

		if (fileVersionSet.getFileVersions().size() == 0) {
            // -- Safety check, just in case
            return updatedNodes;
		}

		final FileVersion firstFile = fileVersionSet.getFileVersions().get(0);

		// -- Look up the parent nodes these versions belong under
		final RestoreFileTreeNode parentNode = nodeCache.get(firstFile.getBackupFile().getParentFileId());
		// All versions in the set are placed under the parent of the first one, so a set is
		// expected to hold siblings only.
		final RestoreFileTreeNode searchNode = searchCache.get(firstFile.getBackupFile().getParentFileId());

		for (Object element : fileVersionSet.getFileVersions()) {
            final FileVersion fileVersion = (FileVersion) element;

			if (top) {
				// A root that is already cached is skipped with a console message, so duplicate
				// top-level entries never enter rootRestoreFileNodes.
				if (nodeCache.get(fileVersion.getBackupFile().getFileId()) == null) {
					final RestoreFileTreeNode newRootNode = new RestoreFileTreeNode(null, fileVersion);
					rootRestoreFileNodes.add(newRootNode);

					nodeCache.put(fileVersion.getBackupFile().getFileId(), newRootNode);
				} else {
					System.out.println("REPEATED NODE: " + fileVersion.getBackupFile().getSourcePath());
				}
			} else {
				// Children are attached only while the parent is not yet marked loaded; the flag
				// set below makes a second delivery for the same directory a no-op.
				if (parentNode != null && !parentNode.isChildrenLoaded()) {
                    final RestoreFileTreeNode newNode = new RestoreFileTreeNode(parentNode, fileVersion);
					parentNode.addChild(newNode);

					nodeCache.put(fileVersion.getBackupFile().getFileId(), newNode);

                    // The parent is appended once per child, so the returned collection can hold
                    // the same node many times.
                    updatedNodes.add(parentNode);
				}

                // The same file is also added under its matching search node, if that directory
                // appears in the search results, so both views stay in step.
                if (searchNode != null && !searchNode.isChildrenLoaded()) {
                    final RestoreFileTreeNode newSearchNode = new RestoreFileTreeNode(searchNode, fileVersion);
                    searchNode.addChild(newSearchNode);

                    searchCache.put(fileVersion.getBackupFile().getFileId(), newSearchNode);

                    updatedNodes.add(searchNode);
                }
			}
		}
		// The node is marked loaded even when the set added nothing to it.
		if (parentNode != null) {
			parentNode.setChildrenLoaded(true);
		}
        if (searchNode != null) {
            searchNode.setChildrenLoaded(true);
        }

		notifyUpdate();

        return updatedNodes;
	}

	public synchronized Collection<RestoreFileTreeNode> addVersionSet(FileId fileId, VersionSet versionSet) {
		// Reading the first element means an empty version list throws IndexOutOfBoundsException
		// before anything changes.
		final Version firstFile = versionSet.getVersions().get(0);

		// -- Look up the nodes for this file
		final RestoreFileTreeNode parentNode = nodeCache.get(fileId);
        final RestoreFileTreeNode searchNode = searchCache.get(fileId);

		final ArrayList<RestoreFileTreeNode> updatedNodes = new ArrayList<RestoreFileTreeNode>();

		final List versions = versionSet.getVersions();
		// The list is reversed in place before the versions are added as children, so they are
		// attached in the opposite order from the one the VersionSet returns.
		Collections.reverse(versions);
		for (final Iterator iter = versions.iterator(); iter.hasNext();) {
            final Version version = (Version) iter.next();
			if (parentNode != null && !parentNode.isChildrenLoaded()) {
				parentNode.addChild(new RestoreFileTreeNode(parentNode, version));

                updatedNodes.add(parentNode);
			}

            if (searchNode != null && !searchNode.isChildrenLoaded()) {
                searchNode.addChild(new RestoreFileTreeNode(searchNode, version));

                updatedNodes.add(searchNode);
            }
		}
		if (parentNode != null) {
			parentNode.setChildrenLoaded(true);
		}
        if (searchNode != null) {
            searchNode.setChildrenLoaded(true);
        }

		notifyUpdate();

        return updatedNodes;
	}

	public synchronized Collection<FileTreeNode> getRootNodes() {
		final ArrayList<FileTreeNode> rootNodes = new ArrayList<FileTreeNode>();

        // Any reason other than AVAILABLE replaces the whole tree with a single UNAVAILABLE
        // placeholder; a null reason counts as available.
        if (unvailableReason != null && unvailableReason != RestorePanel.UnavailableReason.AVAILABLE) {
            final RestoreFileTreeNode node = new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.UNAVAILABLE);
            node.setUnavailableReason(unvailableReason);
            rootNodes.add(node);
        } else {
    		// The search node, when present, is listed ahead of the regular roots.
    		if (searchResult != null) {
                rootNodes.add(searchResult);
    		}

    		rootNodes.addAll(rootRestoreFileNodes);

    		// When nothing else is shown, the loading flag chooses between a LOADING and an EMPTY
    		// placeholder, so the result is never empty.
    		if (!LangUtils.hasElements(rootNodes)) {
    			if (loading) {
                    rootNodes.add(new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.LOADING));
    			} else {
                    rootNodes.add(new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.EMPTY));
    			}
    		}
        }

		assert LangUtils.hasElements(rootNodes);

		return rootNodes;
	}

	public synchronized void setSearching() {
        // Results from any earlier search are dropped from the index before the new search node
        // replaces the old one.
        searchCache.clear();

		searchResult = new RestoreFileTreeNode(null, FileTreeNode.SpecialNode.SEARCH);

		notifyUpdate();
	}

    public boolean isSearching() {
        return searchResult != null && searchResult.isSearching();
    }

	public synchronized void setSearchResult(FileVersionSet searchResult) {
		// Requires an earlier setSearching call, because the existing search node is filled in
		// rather than created here.
		this.searchResult.setChildrenLoaded(true);
        this.searchResult.doneSearching();

        for (Object element : searchResult.getFileVersions()) {
            final FileVersion fileVersion = (FileVersion) element;
            final RestoreFileTreeNode newNode = new RestoreFileTreeNode(this.searchResult, fileVersion);
            this.searchResult.addChild(newNode);

            // -- Save off the search results by fileId
	        this.searchCache.put(fileVersion.getBackupFile().getFileId(), newNode);
        }

		notifyUpdate();
	}

	/**
	 * The unavailable reason is not reset here, so it keeps hiding the tree until setUnavailable
	 * is called again.
	 */
	public synchronized void clear() {
		loading = false;
		nodeCache.clear();
        searchCache.clear();
        rootRestoreFileNodes.clear();
        searchResult = null;

		notifyUpdate();
	}

	public synchronized RestoreFileTreeNode getSearchResult() {
		return searchResult;
	}

	/**
	 * Used when a directory has no children, so both copies of it are marked loaded and no further
	 * load adds anything to them.
	 */
	public synchronized void setNoChildren(FileId fileId) {
		final RestoreFileTreeNode parentNode = nodeCache.get(fileId);
		if (parentNode != null)
			parentNode.setChildrenLoaded(true);

        final RestoreFileTreeNode searchNode = searchCache.get(fileId);
        if (searchNode != null)
            searchNode.setChildrenLoaded(true);

		loading = false;

		notifyUpdate();
	}

	public synchronized RestoreFileTreeNode getNode(FileId fileId) {
		return nodeCache.get(fileId);
	}

	/**
	 * Neither this setter nor setUnavailable notifies observers, so the change shows up only at
	 * the next notification.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

    public void setUnavailable(RestorePanel.UnavailableReason reason) {
        this.unvailableReason = reason;
    }

	public synchronized boolean isEmpty() {
		// Placeholder nodes are not counted, because they are created only inside getRootNodes.
		return !LangUtils.hasElements(rootRestoreFileNodes) && searchResult == null;
	}

}
