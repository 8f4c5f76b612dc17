package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The general items at the top of the service config: idle delay, tray on startup, user home and
 * the error report interval.
 */
public class GeneralSettingsRestHandler extends AConfigRestHandler {

    private static final long serialVersionUID = 648078361L;

    public GeneralSettingsRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    private static final Set<String> ITEMS = new HashSet<String>(
            Arrays.asList("userIdleDelay", "systrayOnStartup", "userHome", "serviceErrorInterval"));

    @Override
    protected Set<String> getItemNames() {
        return ITEMS;
    }

    @Override
    protected Object getComponent(String id) {
        return app.getConfig();
    }
}
