package com.lorbetec.service.settings

import com.renrilin.service.settings.SettingScope
import com.renrilin.setting.SettingDefinition
import org.apache.commons.lang3.StringUtils

/**
 * A setting value with its specific key path, scope and optional backup set id.
 */
data class SettingValue private constructor(
    val keyName: String,
    val scope: SettingScope,
    val backupSetId: Long?
) {
    /**
     * value and isLocked are outside the primary constructor. Data-class equals, hashCode, copy
     * and toString therefore use only keyName, scope and backupSetId.
     */
    @JvmOverloads
    constructor(keyName: String, value: String?, scope: SettingScope, isLocked: Boolean = false, backupSetId: Long? = null) :
            this(keyName, scope, backupSetId) {
                this.value = value
                this.isLocked = isLocked
            }

    /**
     * The setting's name becomes keyName.
     */
    @JvmOverloads
    constructor(setting: SettingDefinition<*>, value: String?, scope: SettingScope, isLocked: Boolean = false, backupSetId: Long? = null) :
            this(setting.name, value, scope, isLocked, backupSetId)

    /**
     * The option value in string form.
     */
    var value: String? = null
        private set

    /**
     * @return True if this option setting is locked for modification by the end user.
     */
    var isLocked: Boolean = false
        private set

    /**
     * @return true if this value has been saved or false if it needs to be.
     */
    var isSaved: Boolean = false
        /**
         * Unlike value and isLocked, isSaved can be set by callers.
         */
        set

    /**
     * Convenience method to see if this object is a valid setting.
     */
    val isValid: Boolean
        get() = StringUtils.isNotBlank(keyName) && value != null
}
