package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.CommandMessage;
import com.renrilin.messaging.MessageReceiverProxy;

/**
 * Replaces the backup manifest kept for a destination: POST {"targetGuid": ...}. The target drops
 * its transaction log and validates against the destination, as the "backup.replace" service
 * command does.
 */
public class ManifestReplaceRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4526012396093516853L;

    public ManifestReplaceRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse post(BodyParams params) {
        long targetGuid = params.getLong("targetGuid");
        if (app.getModel().getSocial().getComputer(targetGuid) == null) {
            return new HttpResponse(404, "");
        }
        MessageReceiverProxy.dispatch(app.getUI(), new CommandMessage("backup.replace " + targetGuid));
        return success();
    }
}
