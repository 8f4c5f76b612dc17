/*
 * Declares string keys as constants, grouped into nested interfaces for global, error and button
 * entries, with the rest at the top level. The //$NON-NLS-1$ markers tell Eclipse's string
 * externalization check that these literals are keys rather than text to translate.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.task.friends.FriendPanel;

/**
 * Fields in an interface are implicitly public, static and final, so any class can reference these
 * constants or implement the interface to use them unqualified.
 */
public interface CPDTextNames {
    /**
     * Its key starts with the same "Global" string that the top-level GLOBAL constant holds.
     */
    public interface Global {

        public static final String AUTOMATIC = "Global.Automatic"; //$NON-NLS-1$

    }

    public interface Error {
        public static final String SYSTEM = "error.global.system"; //$NON-NLS-1$

    }

    /**
     * Button keys share the "button." prefix followed by a camel-case action name, unlike the
     * capitalised dotted top-level keys.
     */
    public interface Button {

        public static final String START_BACKUP = "button.startBackup"; //$NON-NLS-1$

        public static final String SAVE = "button.save"; //$NON-NLS-1$

        public static final String GUEST_RESTORE = "button.guestRestore"; //$NON-NLS-1$

        public static final String BROWSE = "button.browse"; //$NON-NLS-1$

        public static final String SELECT = "button.select"; //$NON-NLS-1$

        public static final String YES = "button.yes"; //$NON-NLS-1$

        public static final String NO = "button.no"; //$NON-NLS-1$

        public static final String OK = "button.ok"; //$NON-NLS-1$

        public static final String CANCEL = "button.cancel"; //$NON-NLS-1$

    }

    /**
     * This block contains the entity tags used internally in the desktop
     * application.
     */
    public static final String APPLICATION_NAME = "application.name"; //$NON-NLS-1$

    public static final String GLOBAL = "Global"; //$NON-NLS-1$

    /**
     * Top-level keys use dotted capitalised segments, each one extending a shorter key, as in
     * Settings, Settings.Backup and Settings.Backup.Exclusions.
     */
    public static final String BACKUP_MOVE_CONFLICT = "Backup.MoveConflict"; //$NON-NLS-1$

    public static final String ARCHIVE_DETAILS = "ArchiveDetails"; //$NON-NLS-1$

    public static final String BACKUP_ATTACH = "Backup.Attach"; //$NON-NLS-1$

    public static final String BACKUP_ATTACH_SUCCESS = "Backup.Attach.Success"; //$NON-NLS-1$

    public static final String BACKUP_SOURCES = "BackupPanel.BackupSourcesPortlet"; //$NON-NLS-1$

    public static final String BACKUP_SOURCES_MENU = "Backup.Sources.Menu"; //$NON-NLS-1$

    public static final String SETTINGS = "Settings"; //$NON-NLS-1$

    public static final String SETTINGS_GENERAL = "Settings.General"; //$NON-NLS-1$

    public static final String SETTINGS_ACCOUNT = "Settings.Account"; //$NON-NLS-1$

    public static final String SETTINGS_NETWORK = "Settings.Network"; //$NON-NLS-1$

    public static final String SETTINGS_BACKUP = "Settings.Backup"; //$NON-NLS-1$

    public static final String SETTINGS_BACKUP_EXCLUSIONS = "Settings.Backup.Exclusions"; //$NON-NLS-1$

    public static final String SETTINGS_BACKUP_ADVANCED = "Settings.Backup.Advanced"; //$NON-NLS-1$

    public static final String SETTINGS_BACKUP_INBOUND = "Settings.Backup.Inbound"; //$NON-NLS-1$

    public static final String SETTINGS_SECURITY = "Settings.Security"; //$NON-NLS-1$

    public static final String SETTINGS_SECURITY_PRIVATE_DATA_PASSWORD = "Settings.Security.PrivateDataPassword"; //$NON-NLS-1$

    public static final String DESTINATION = "Destinations"; //$NON-NLS-1$

    public static final String DESTINATION_OVERVIEW = "Destinations.Overview"; //$NON-NLS-1$

    public static final String DESTINATION_FRIEND = "Destinations.Friends"; //$NON-NLS-1$

    public static final String DESTINATION_COMPUTER = "Destinations.Computers"; //$NON-NLS-1$

    public static final String DESTINATION_FOLDER = "Destinations.Folder"; //$NON-NLS-1$

    public static final String DESTINATION_ONLINE = "Destinations.Online"; //$NON-NLS-1$

    public static final String DESTINATION_BACKUP_PORTLET = "Destinations.BackupPortlet"; //$NON-NLS-1$

    /**
     * BACKUP_SELECTION and SETTINGS_BACKUP_SELECTION hold the same string, so either constant
     * resolves to the same entry.
     */
    public static final String BACKUP_SELECTION = "Settings.Backup.Selection"; //$NON-NLS-1$

    public static final String SETTINGS_BACKUP_SELECTION = "Settings.Backup.Selection"; //$NON-NLS-1$

    /**
     * Computed from the component's simple class name, so the key is "BandwidthSelector" and
     * renaming that class changes it; it is not a compile-time constant, so it cannot be a switch
     * case label.
     */
    public static final String SETTINGS_NETWORK_BANDWIDTH = BandwidthSelector.class.getSimpleName();

    /**
     * Same pattern: the key is "FriendPanel" and is tied to that class's name.
     */
    public static final String FRIENDS = FriendPanel.class.getSimpleName();
}
