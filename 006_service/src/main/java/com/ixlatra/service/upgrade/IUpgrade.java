package com.ixlatra.service.upgrade;

import com.ixlatra.service.LorbeTecService;

/**
 * One configuration upgrade, run by UpgradeManager at startup unless it is already applied.
 */
public interface IUpgrade {

    /**
     * @return true when the config already holds what this upgrade would change
     */
    public default boolean isAlreadyApplied(LorbeTecService app) {
        return isAlreadyApplied();
    }

    public default void run(LorbeTecService app) {
        run();
    }

    /**
     * The form of the upgrades that the injector makes (they hold what they need), run by
     * ClientServiceManager; an upgrade of the form above has nothing to do in it.
     */
    public default boolean isAlreadyApplied() {
        return true;
    }

    /**
     * @return true when the service must restart
     */
    public default boolean run() {
        return false;
    }
}
