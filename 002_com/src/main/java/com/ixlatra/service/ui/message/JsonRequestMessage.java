package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.message.RequestMessage;

/**
 * A request to the service that also comes as JSON over the HTTPS API.
 */
public abstract class JsonRequestMessage extends RequestMessage {

    private static final long serialVersionUID = 4817105380561257703L;

    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
