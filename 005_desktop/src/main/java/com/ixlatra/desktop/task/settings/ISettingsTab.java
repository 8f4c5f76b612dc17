package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.Set;

/**
 * The common interface to manage a tab on the settings page.
 */
public interface ISettingsTab extends IModelObserver {
    /**
     * Indicate whether this tab has any modified fields.
     */
    boolean isModified();

    /**
     * Revert this tab to the last saved settings.
     */
    void revert();

    /**
     * Validate the data on this tab and collect any errors into the given set.
     * 
     * @param errors
     */
    void validate(Set<CPErrors.Error> errors);

    /**
     * Save the changes made on this tab.
     * 
     * @param event
     */
    void save(SettingsPanel.Event.SettingsSubmitEvent event);

    /**
     * Return true if there are any backup data settings which have been modified AND have caused an existing backup
     * sets data to be lost.
     */
    boolean isBackupDataLost();
}
