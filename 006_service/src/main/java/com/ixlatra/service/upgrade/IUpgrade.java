package com.ixlatra.service.upgrade;

import com.ixlatra.service.LorbeTecService;

/**
 * One configuration upgrade, run by UpgradeManager at startup unless it is already applied.
 */
public interface IUpgrade {

    /**
     * @return true when the config already holds what this upgrade would change
     */
    public boolean isAlreadyApplied(LorbeTecService app);

    public void run(LorbeTecService app);
}
