package com.renrilin.engine.v3.command;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.core.CommandException;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Finds the backup plan that a backup set of a source computer belongs to, among the plans the
 * authority sent with the social network; empty when the source or the backup set is unknown.
 */
public class GetPlanUidForBackupSetIdCmd extends ClientCmd<Optional<PlanUid>> {

    private final long sourceGuid;
    private final BackupSetId backupSetId;

    @Inject
    IServiceModel serviceModel;

    public GetPlanUidForBackupSetIdCmd(long sourceGuid, BackupSetId backupSetId) {
        this.sourceGuid = sourceGuid;
        this.backupSetId = backupSetId;
    }

    @Override
    public Optional<PlanUid> exec() throws CommandException {
        SocialNetworkModel social = serviceModel.getSocialNetworkModel();
        if (social.getComputer(sourceGuid) == null) {
            return Optional.empty();
        }
        Long planUid = social.getPlanUid(backupSetId.getValue());
        return planUid == null ? Optional.empty() : Optional.of(PlanUid.of(planUid));
    }
}
