/*
 * Builds the status anew on each call from the service model, the config and the local host. When
 * the social network is empty, the computer GUID is sent as 0 and the user's email and names as
 * null, while version, locale, the authorization flags and a hostname are still filled in.
 */
package com.renrilin.service.app;

import com.ixlatra.common.Computer;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.NoAuthRequired;

import jakarta.inject.Inject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builds the application status from the live service model and config.
 */
@NoAuthRequired
public class ApplicationStatusMessageBuildCmd extends ClientCmd<ApplicationStatusMessage> {

    @Inject
    private CPService app;

    @Override
    public ApplicationStatusMessage exec() {
        ServiceModel model = app.getModel();
        // an unauthorized service has no social network yet
        boolean known = !model.getSocial().isEmpty();
        Computer me = known ? model.getSocial().getMyComputer() : null;
        User user = known ? model.getSocial().getMyUser() : null;
        String hostname;
        try {
            // The name comes from the local address lookup; if that fails, the HOSTNAME
            // environment variable is used, or an empty string when it is unset.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = System.getenv().getOrDefault("HOSTNAME", "");
        }
        return new ApplicationStatusMessage(me == null ? 0L : me.getGuid(), CPVersion.asString(),
                Long.toString(CPVersion.getVersion()), String.valueOf(app.getConfig().serviceUI.getLocale()),
                model.isAuthorized(), model.isAuthenticated(), hostname,
                user == null ? null : user.getEmail(), user == null ? null : user.getFirstName(),
                user == null ? null : user.getLastName());
    }
}
