package com.renrilin.featuretoggle;

import com.renrilin.core.CommandException;

/**
 * The feature that a command belongs to is switched off.
 */
public class FeatureToggleDisabledException extends CommandException {
    private static final long serialVersionUID = 4403718529262005473L;

    public FeatureToggleDisabledException(Class<?> type) {
        super("Feature disabled for " + type.getName() + " (" + FeatureToggles.getAssociatedFeature(type) + ")");
    }
}
