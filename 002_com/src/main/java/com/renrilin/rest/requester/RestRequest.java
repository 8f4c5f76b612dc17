package com.renrilin.rest.requester;

import java.io.IOException;

/**
 * One request of a requester, sent by {@link #execute()}.
 */
public interface RestRequest {

    String getMethod();

    String getPath();

    /**
     * @param json the body, sent as application/json
     */
    RestRequest body(String json);

    RestResponse execute() throws IOException;
}
