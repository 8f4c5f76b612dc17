package com.ixlatra.service.ui.message;

/**
 * A UI message that the HTTPS API reads and writes as JSON.
 */
public interface IHttpMessage {

    String toJson();
}
