package com.renrilin.service.settings;

/**
 * What a setting value applies to.
 */
public enum SettingScope {
    /** the whole computer */
    GENERAL,
    /** one backup set (the value carries its id) */
    BACKUP_SET
}
