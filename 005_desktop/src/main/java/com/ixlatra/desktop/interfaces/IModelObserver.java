package com.ixlatra.desktop.interfaces;

import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;

/**
 * Observes models. Model.notifyUpdate calls the observer's handleModelUpdate taking the model's
 * class, else modelUpdate(Model). An observer overrides the handlers of the models it cares about;
 * the typed handlers it leaves alone pass the model on to modelUpdate, which by default ignores it.
 */
public interface IModelObserver {

    default void modelUpdate(Model model) {
    }

    default void handleModelUpdate(ComputerModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(ConfigModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(LicenseModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(UserModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(RestoreJobQueueModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(SocialNetworkModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(BackupStatsModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(SystemModel model) {
        modelUpdate(model);
    }

    default void handleModelUpdate(ScanStatsModel model) {
        modelUpdate(model);
    }
}
