package com.ixlatra.service.model;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;

import jakarta.inject.Inject;

/**
 * The service model of the running service, for the newer pieces. The service loads, saves and
 * deauthorizes the model itself; this view logs it when the pieces start.
 */
@Singleton
public class AppServiceModel extends AbstractIdleService implements IServiceModel {
    private static final Logger log = LoggerFactory.getLogger(AppServiceModel.class, "SM:: ");

    private final CPService app;

    @Inject
    public AppServiceModel(CPService app) {
        this.app = app;
    }

    @Override
    protected void startUp() {
        getModel().log(log);
    }

    @Override
    protected void shutDown() {
        log.info("STOPPED, the service saves the model");
    }

    @Override
    @SuppressWarnings("deprecation")
    public ServiceModel getModel() {
        return app.getModel();
    }

    /**
     * Clear the model as a deauthorization does, and save it.
     */
    @Override
    public void reset() {
        getModel().deauthorize();
    }
}
