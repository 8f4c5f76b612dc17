/*
 * Declares one tunable timeout as a static TimeProperty inside a property container; neither class
 * can be instantiated, so the setting is read only through the static field.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * How long the service's pieces wait for each other.
 */
public final class ServiceTimeoutConfig {

    @PropertyContainer
    public static final class Config {
        /**
         * Measured in milliseconds, with a default of 60000, which is one minute.
         */
        @Property(name = "service.authorizedWaitForServicesMillis", defaultValue = "60000")
        @PropertyDescription("How long an authorized service waits for the services it needs to run")
        public static final TimeProperty AUTHORIZED_WAIT_FOR_SERVICES = TimeProperty.create(TimeUnit.MILLISECONDS);

        private Config() {
        }
    }

    private ServiceTimeoutConfig() {
    }
}
