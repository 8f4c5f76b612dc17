package com.lorbetec.service.tamperdetection

import com.renrilin.manifest.InstallationValidator
import java.nio.file.Path

/**
 * Makes the validator of the installation for a signatures file in a search path.
 */
open class InstallationValidatorFactory {

    open fun create(searchPath: String, file: String, validateCertRevocation: Boolean): InstallationValidator =
        InstallationValidator(Path.of(searchPath), file, validateCertRevocation, null)
}
