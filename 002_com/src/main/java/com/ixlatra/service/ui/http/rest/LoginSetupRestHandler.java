/*
 * Handles the login-setup POST that a client calls before it is fully authorized, so
 * checkAuthorized is left empty. The request first gets a 503 with a DELAY_LOGIN error while a
 * deployment or customization run is active. Otherwise it may block for up to 11 seconds on the
 * replace-device latch, then apply two optional side effects from the body: clearing the new-alert
 * flag and setting the user home once. It then builds a status snapshot and returns it as JSON,
 * together with the configured authority, the selector URL, any reauthorize error and the
 * remote-UI flag.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.config.ConfigItem;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class LoginSetupRestHandler extends ARestHandler {

    private static final long serialVersionUID = -4699044381917096927L;

    private static final Logger log = LoggerFactory.getLogger(LoginSetupResponse.class);

    private final Gson gson = new RestJsonBuilder().create();

    public LoginSetupRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {

        // Both services are looked up on every request rather than held in fields, so each call
        // sees their current busy state.
        final DeploymentService deploymentService = DependencyInjectionBridge.getDependency(DeploymentService.class);
        final CustomizationUniversalService customizationService = DependencyInjectionBridge.getDependency(CustomizationUniversalService.class);
        // This check comes before any state is touched, so a delayed login has no side effects and
        // the client can simply retry.
        if (deploymentService.isDeploying() || customizationService.isProcessing()) {
            log.debug("Login purposefully delayed due to ongoing work, returning 503");
            final String body = gson.toJson(new LoginSetupDelayResponse());
            return new HttpResponse(503, body);
        }

        // Runs before the status snapshot is built, so that the authenticated flag in the response
        // reflects a replace-device authorization that finishes within the wait.
        waitForReplaceDevice();
        final String appCode = params.getStringOptional("appCode");
        if (appCode != null) {
            // Only the app code "CPD" has an effect: it clears the new-alert marker and persists
            // the model at once. Any other value, or no value, leaves the alerts unchanged.
            if ("CPD".equals(appCode)) {
                app.getModel().getAlerts().clearNewAlert();
                app.getModel().save();
            }
        }
        final IServiceConfig serviceConfig = DependencyInjectionBridge.getDependency(IServiceConfig.class);
        final boolean isUserHomeSet = serviceConfig.getConfig().userHome.hasValue();
        final String userHome = params.getStringOptional("userHome");
        // The user home is written only when the config has no value yet and the body carries a
        // non-blank one. A configured value is never overwritten here, and a blank or missing
        // parameter is ignored.
        if (!isUserHomeSet && StringUtils.isNotBlank(userHome)) {
            final ConfigItem<String> userHomeConfig = serviceConfig.getConfig().userHome;
            if (userHomeConfig.isLocked()) {
                log.debug("SKIP setting user home, it's locked and already set.");
            } else {
                log.info("SET user home to {}", userHome);
                // setValue changes the config only in memory, and the saveConfig call after it is
                // what makes the change persistent.
                userHomeConfig.setValue(userHome);
                serviceConfig.saveConfig();
            }
        }

        // The status command runs on the handler's runtime, and the constructor below copies its
        // fields into the response one by one.
        final ApplicationStatusMessage applicationStatusMessage = runtime.run(new ApplicationStatusMessageBuildCmd());
        final LoginSetupResponse response = new LoginSetupResponse(applicationStatusMessage);

        final AuthorityLocation authorityLocation =
                app.getConfig().servicePeer.authority.getValue();

        // With no authority configured, the three authority fields keep their Java defaults, null
        // for the strings and 0 for the port.
        if (authorityLocation != null) {
            response.authorityAddress = authorityLocation.getAddress();
            response.authorityPort = authorityLocation.getPort();
            response.authorityFullAddress = authorityLocation.getFullAddress();
        }

        response.authoritySelectorApiUrl = getAuthoritySelectorApiUrl();
        Enum<?> reauthorizeError = app.getModel().getAppState().getReauthorizeError();
        // The error is copied only when present, so the response field stays null when no
        // reauthorization has failed.
        if (reauthorizeError != null) {
            response.reauthorizeError = reauthorizeError;
        }

        response.remoteUI = AHttpHandler.isRemoteUISession(request);

        final String jsonResponse = gson.toJson(response, LoginSetupResponse.class);

        return new HttpResponse(jsonResponse);
    }

    private String getAuthoritySelectorApiUrl() {
        return DependencyInjectionBridge.getDependency(UniversalStorageService.class).getAuthoritySelectorApiUrl();
    }

    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        // this api must be allowed even when the client is not fully authorized
    }

    private void waitForReplaceDevice() {
        IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        if (model.getReplaceDeviceModel().isInProgress() && !model.isAuthorized()) {
            CountDownLatch latch = Authorizer.getLatch(false);
            try {
                // await returns false when the 11 seconds pass without the latch reaching zero. In
                // that case the authorized flag is checked again to tell a real failure from a
                // late release.
                boolean triggered = latch.await(11L, TimeUnit.SECONDS);
                if (!triggered) {
                    //latch can be triggered prior to the set of Authorized. Catch this condition and log here.
                    if (!model.isAuthorized()) {
                        log.error("Expected app model to be authorized after a guid new but timed out");
                    } else {
                        log.debug("CountDownLatch took the full 5 seconds to wait for authorized to be set");
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is wrapped, so code further
                // up the thread can still see that it was interrupted.
                Thread.currentThread().interrupt();
                throw new CommandException(e);
            }
        }
    }

    /**
     * A specific class to describe the the JSON response.
     *
     */
    private static final class LoginSetupResponse extends ARestResponse {

        /**
         * Gson writes these field names as the JSON keys, so renaming a field changes the response
         * that clients receive.
         */
        private long guid;
        private String productVersion;
        private String buildNumber;
        private String locale;
        private boolean authenticated;
        private String osHostname;
        private String username;
        private String firstName;
        private String lastName;
        private String authorityAddress;
        private int authorityPort;
        private String authorityFullAddress;
        private String authoritySelectorApiUrl;
        private Enum<?> reauthorizeError;
        private boolean remoteUI;

        /**
         * Only the status-derived fields are filled here. The authority, selector URL, reauthorize
         * error and remote-UI fields are set by post after construction.
         */
        public LoginSetupResponse(ApplicationStatusMessage status) {
            guid = status.getGuid();
            productVersion = status.getProductVersion();
            buildNumber = status.getBuildNumber();
            locale = status.getLocale();
            authenticated = status.isAuthorized();
            osHostname = status.getOsHostname();
            username = status.getUsername();
            firstName = status.getFirstName();
            lastName = status.getLastName();
        }
    }

    /**
     * The body sent with the 503 response: it carries no data and reports a single DELAY_LOGIN
     * error through the base response's error list.
     */
    private static final class LoginSetupDelayResponse extends ARestResponse {

        private enum Error {
            DELAY_LOGIN
        }

        public LoginSetupDelayResponse() {
            super.addError(Error.DELAY_LOGIN);
        }
    }
}
