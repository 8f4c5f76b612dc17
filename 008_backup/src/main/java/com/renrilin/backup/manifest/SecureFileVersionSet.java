package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Holds versions either as flattened byte arrays or as a sorted set. The set is decoded from the
 * flattened form only when first needed.
 */
public class SecureFileVersionSet {

	private Object[] flattened;

	private TreeSet<SecureFileVersion> fileVersions;

	public SecureFileVersionSet() {
	}

	/**
	 * Creates the set from its flattened (serialized) form; the versions are rebuilt lazily on first access.
	 */
	public SecureFileVersionSet(Object[] flattened) {
		this.flattened = flattened;
	}

	public FileVersionSet toFileVersionSet(Blowfish128 cipher128Bit) {
		FileVersionSet set = new FileVersionSet();
		List<SecureFileVersion> entries = getFileVersions();
		for (SecureFileVersion entry : entries) {
			set.add(entry.toFileVersion(cipher128Bit));
		}
		return set;
	}

	public synchronized void add(SecureFileVersion fileVersion) {
		rebuild();
		fileVersions.add(fileVersion);
		flattened = null;
	}

	public synchronized void add(SecureFileVersionSet fileVersionSet) {
		addAll(fileVersionSet.getFileVersions());
	}

	public synchronized void addAll(Collection<SecureFileVersion> fileVersions) {
		rebuild();
		this.fileVersions.addAll(fileVersions);
		flattened = null;
	}

	public synchronized List<SecureFileVersion> getFileVersions() {
		rebuild();
		// Returns a copy in sorted order, so callers can iterate without holding the lock.
		return new ArrayList<SecureFileVersion>(fileVersions);
	}

	public synchronized int size() {
		rebuild();
		return fileVersions.size();
	}

	public synchronized Object[] toBytes() {
		// With neither form present this yields an empty array. Once computed, the array is kept
		// and returned on later calls until versions are added.
		if (flattened == null) {
			flattened = SecureFileVersion.toBytes(fileVersions);
		}
		return flattened;
	}

	private synchronized void rebuild() {
		if (fileVersions == null) {
			if (flattened != null) {
				fileVersions = SecureFileVersion.fromBytes(flattened);
			} else {
				fileVersions = new TreeSet<SecureFileVersion>();
			}
		}
	}
}
