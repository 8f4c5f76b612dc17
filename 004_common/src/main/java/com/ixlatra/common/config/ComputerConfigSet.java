/*
 * Set of computer configs whose lookup by GUID creates and adds a new config when none matches, so
 * get never returns null.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigSet;

public class ComputerConfigSet<E extends ComputerConfig> extends ConfigSet<ComputerConfig> {
    private static final long serialVersionUID = -7676975668904685240L;

    /**
     * Synchronized so the search and the add happen as one step on this set.
     */
    public synchronized ComputerConfig get(final long guid) {
        for (final ComputerConfig config : set) {
            if (config.guid.getValue() == guid) {
                return config;
            }
        }
        final ComputerConfig cc = new ComputerConfig(guid);
        super.add(cc);
        return cc;
    }
}
