/*
 * Lists the upgrade failure codes in two groups, prefixed DF_ and PF_.
 * UpgradeStateRepository.setFailure stores one of them under a single key.
 */
package com.ixlatra.service.upgrade

enum class UpgradeFailure {
    DF_UPGRADE_ALREADY_EXISTS_MD5_MISMATCH,
    DF_MALFORMED_URL,
    DF_DOWNLOAD,
    DF_INVALID_PROVIDED_MD5,
    DF_FAILED_TO_FINALIZE,
    DF_MD5_MISMATCH,
    DF_UNKNOWN_FAILURE,
    DF_INSUFFICIENT_DISK_SPACE,

    PF_UNKNOWN_FAILURE,
    PF_MISSING_UPGRADE_FOLDER,
    PF_FAILED_TO_EXTRACT,
    PF_FAILED_TO_READ_PROPERTIES,
    PF_ERROR_WHILE_ATTEMPTING_TO_EXEC,
    PF_FAILED_TO_APPLY,
}
