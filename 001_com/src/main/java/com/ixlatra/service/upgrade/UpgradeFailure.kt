package com.ixlatra.service.upgrade

/**
 * Failure modes that could be encountered during Download or Patch.
 */
enum class UpgradeFailure {
    /**
     * DF_ values are download failures and PF_ values are patch failures.
     */
    DF_UPGRADE_ALREADY_EXISTS_MD5_MISMATCH,
    DF_MALFORMED_URL,
    DF_DOWNLOAD,
    DF_INVALID_PROVIDED_MD5,
    DF_FAILED_TO_FINALIZE,
    DF_MD5_MISMATCH,
    DF_UNKNOWN_FAILURE,
    PF_UNKNOWN_FAILURE,
    PF_MISSING_UPGRADE_FOLDER,
    PF_FAILED_TO_EXTRACT,
    PF_FAILED_TO_READ_PROPERTIES,
    PF_ERROR_WHILE_ATTEMPTING_TO_EXEC,
    PF_FAILED_TO_APPLY
}
