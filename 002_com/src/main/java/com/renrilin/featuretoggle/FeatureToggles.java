package com.renrilin.featuretoggle;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

/**
 * Feature toggles: a feature is on unless the system property "featureToggle.NAME" is "false".
 */
public final class FeatureToggles {
    private static final Logger log = LoggerFactory.getLogger(FeatureToggles.class, "FEATURE:: ");

    public static final String PROPERTY_PREFIX = "featureToggle.";

    private FeatureToggles() {
    }

    public static boolean isEnabled(String feature) {
        return SystemProperties.getOptionalBoolean(PROPERTY_PREFIX + feature, true);
    }

    /**
     * @return the feature named by the class's {@link AssociatedFeature}, or null
     */
    public static String getAssociatedFeature(Class<?> type) {
        AssociatedFeature feature = type.getAnnotation(AssociatedFeature.class);
        return feature == null ? null : feature.value();
    }

    /**
     * @param action what is being done with the class, for the log
     * @return true when the class belongs to a feature that is switched off
     */
    public static boolean isAssociatedFeatureDisabled(Class<?> type, String action) {
        String feature = getAssociatedFeature(type);
        if (feature == null || isEnabled(feature)) {
            return false;
        }
        log.info("{} {}, feature {} is disabled", action, type.getSimpleName(), feature);
        return true;
    }
}
