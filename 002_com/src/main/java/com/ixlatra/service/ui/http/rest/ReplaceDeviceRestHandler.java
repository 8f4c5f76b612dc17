/*
 * Serves the replace-device state over REST. GET is allowed without authorization and returns
 * whether replacement is available and in progress, the selected device guid and the screen state.
 * PUT accepts any subset of those four values and writes each one only if it was supplied and,
 * except for inProgress, differs from the model. When anything changed it saves the service model,
 * logs the replace-device state and notifies its observers, in that order.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

public class ReplaceDeviceRestHandler extends ARestHandler {

    private static final Logger log = LoggerFactory.getLogger(ReplaceDeviceRestHandler.class);

    private static final long serialVersionUID = 4109186362256896561L;

    private final Gson gson = new GsonBuilder().create();

    public ReplaceDeviceRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        final String method = request.getMethod();
        // Only GET skips authorization, and the method name is compared case-insensitively. Every
        // other method goes through the parent's token check.
        if (!LangUtils.equalsIgnoreCase("GET", method)) {
            super.checkAuthorized(request);
        }
    }

    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) {

        final ReplaceDeviceResponse response = new ReplaceDeviceResponse();

        ReplaceDeviceModel replaceDeviceModel = this.app.getModel().getReplaceDeviceModel();
        response.available = replaceDeviceModel.isAvailable();
        response.inProgress = replaceDeviceModel.isInProgress();
        // The guid is sent as a string built with String.valueOf, not as a JSON number.
        response.deviceSelectedGuid = String.valueOf(replaceDeviceModel.getDeviceSelectedGuid());
        response.screenState = replaceDeviceModel.getScreenState();

        final String json = this.gson.toJson(response);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {

        final ServiceModel model = this.app.getModel();
        final ReplaceDeviceModel replaceDeviceModel = model.getReplaceDeviceModel();
        // Becomes true only when at least one field is actually written, so a PUT that repeats the
        // current values causes no save and no notification.
        boolean modelChanged = false;

        final String screenState = params.getStringOptional("screenState");
        final Long deviceSelectedGuid = params.getLongOptional("deviceSelectedGuid");
        final Boolean available = params.getBooleanOptional("available");
        final Boolean inProgress = params.getBooleanOptional("inProgress");

        // A null parameter means the key was absent from the body, so that field is left as it is
        // rather than cleared.
        if ( screenState != null &&
                !Objects.equals(screenState, replaceDeviceModel.getScreenState()) ) {
            replaceDeviceModel.setScreenState(screenState);
            modelChanged = true;
        }
        if ( deviceSelectedGuid != null &&
                !Objects.equals(deviceSelectedGuid, replaceDeviceModel.getDeviceSelectedGuid()) ) {
            replaceDeviceModel.setDeviceSelectedGuid(deviceSelectedGuid);
            modelChanged = true;
        }
        if ( available != null &&
                !Objects.equals(available, replaceDeviceModel.isAvailable()) ) {
            replaceDeviceModel.setAvailable(available);
            modelChanged = true;
        }
        // inProgress counts as a change even when it equals the current value. True sets the flag,
        // and false calls reset instead. Because this runs after the other three updates, whatever
        // reset clears overrides values set earlier in the same request.
        if (inProgress != null) {
            if (inProgress) {
                replaceDeviceModel.setInProgress(inProgress);
            } else {
                replaceDeviceModel.reset();
            }
            modelChanged = true;
        }

        // The model is saved before observers are notified, so listeners reacting to the change
        // find it already persisted.
        if (modelChanged) {
            model.save();
            replaceDeviceModel.log(log);
            replaceDeviceModel.notifyObservers();
        }

        // PUT always answers with the shared empty success response, whether or not anything
        // changed.
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

    /**
     * Gson writes these four fields directly, so their names are the JSON keys of the GET
     * response.
     */
    private static final class ReplaceDeviceResponse extends ARestResponse {
        private boolean available;
        private boolean inProgress;
        private String deviceSelectedGuid;
        private String screenState;
    }

}
