/*
 * Base node of a lazily loaded file tree. Each node holds its parent, a mutable child list, a
 * size, and flags for load progress, exclusion and special kind, while subclasses supply directory
 * status and sort keys. Children arrive through addChild or addChildren, and callers mark
 * completion with setChildrenLoaded. isCheckable combines node kind and ignore type to decide
 * whether a checkbox applies.
 */
package com.ixlatra.desktop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract representation of a filesystem tree with the ability to toggle checkbox state.
 */
public abstract class FileTreeNode {

	// node types
	public enum SpecialNode {
		/**
		 * The one-argument constructor always uses TYPICAL; LOADING is the only kind that
		 * isCheckable rejects on its own.
		 */
		EMPTY, LOADING, UNAVAILABLE, SEARCH, TYPICAL
	};

	private final FileTreeNode parent;
	private final List<FileTreeNode> children;
	private long size;
	private boolean childrenLoaded;
	private boolean loadingChildren;
	private final SpecialNode nodeType; // used to denote special node classes so that we can use abstractions
	/**
	 * 0 by default, meaning neither user nor system exclude; isIgnore recognises only 2 and 3.
	 */
	private int ignoreType;

	public FileTreeNode(FileTreeNode parent) {
		this(parent, SpecialNode.TYPICAL);
	}

	public FileTreeNode(FileTreeNode parent, SpecialNode nodeType) {
		this.children = new ArrayList<FileTreeNode>();
		this.childrenLoaded = false;
		this.loadingChildren = false;
		this.parent = parent;
		this.ignoreType = 0;
		this.nodeType = nodeType;
	}

	public FileTreeNode getParent() {
		return this.parent;
	}

	public List<FileTreeNode> getChildren() {
		// Returns the live list, so changes made by callers alter this node's children.
		return this.children;
	}

	public void addChildren(List<FileTreeNode> children) {
		this.children.addAll(children);
	}

	public void addChild(FileTreeNode child) {
		this.children.add(child);
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}

	public boolean isChildrenLoaded() {
		return this.childrenLoaded;
	}

	public abstract boolean isDirectory();

	public boolean isIgnore() {
		return isSystemIgnore() || isUserIgnore();
	}

	// ignore type 3 marks a system exclude
	public boolean isSystemIgnore() {
		return this.ignoreType == 3;
	}
	
	// ignore type 2 marks a user exclude
	public boolean isUserIgnore() {
		return this.ignoreType == 2;
	}

	public void setIgnoreType(int ignoreType) {
		this.ignoreType = ignoreType;
	}

	public void setLoadingChildren(boolean loadingChildren) {
		this.loadingChildren = loadingChildren;
	}

	public boolean isLoadingChildren() {
		return this.loadingChildren;
	}

	public boolean isLoadingNode() {
		return this.nodeType == SpecialNode.LOADING;
	}

	public boolean isEmptyNode() {
		return this.nodeType == SpecialNode.EMPTY;
	}

	public boolean isUnavailableNode() {
		return this.nodeType == SpecialNode.UNAVAILABLE;
	}

	public boolean isSearchNode() {
		return this.nodeType == SpecialNode.SEARCH;
	}
	
	public boolean isCheckable() {
		// EMPTY, UNAVAILABLE and SEARCH nodes still count as checkable unless excluded.
		return !(isLoadingNode() || isIgnore());
	}

	public abstract String getSortName();

	public abstract long getSortSize();

	public abstract long getSortTimestamp();

}
