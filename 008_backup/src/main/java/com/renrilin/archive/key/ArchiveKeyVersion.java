package com.renrilin.archive.key;

/**
 * The versions of archive keys (the keys the data of a backup archive is encrypted with).
 */
public enum ArchiveKeyVersion {
    V1
}
