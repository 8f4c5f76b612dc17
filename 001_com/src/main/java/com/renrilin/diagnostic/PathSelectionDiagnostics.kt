/*
 * Value holder for scan status: the selected paths, whether a scan is running and where, and the
 * timing, counts and total size from the last scan.
 */
package com.renrilin.diagnostic

import java.util.Date

data class PathSelectionDiagnostics(
    val id: Long,
    val pathSelection: List<String>,
    val isScanning: Boolean,
    val currentScanPath: String,
    val lastScanCompletionTime: Date,
    val lastScanDurationMillis: Long,
    val lastScanFileCount: Long,
    val lastScanDirectoryCount: Long,
    val lastScanSymlinkCount: Long,
    val lastScanIgnoredPathCount: Long,
    val lastScanEnqueuedPathCount: Long,
    val lastScanTotalSizeBytes: Long
)
