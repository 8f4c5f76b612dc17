/*
 * Keeps UserConfig entries in a ConfigSet and looks them up by user id, creating a missing entry
 * on demand.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigSet;

public class UserConfigSet<E extends UserConfig> extends ConfigSet<UserConfig> {
    private static final long serialVersionUID = 1031895578966062446L;

    public UserConfigSet() {
        super();
    }

    /**
     * Scans the inherited set in order. A miss adds a new UserConfig, so this never returns null
     * and later calls return the same entry.
     */
    public synchronized UserConfig get(final int userId) {
        for (final UserConfig config : this.set) {
            if (config.userId.getValue() == userId) {
                return config;
            }
        }

        final UserConfig uc = new UserConfig(userId);
        super.add(uc);
        return uc;
    }

}
