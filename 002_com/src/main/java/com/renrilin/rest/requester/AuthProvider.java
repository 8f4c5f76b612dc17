package com.renrilin.rest.requester;

/**
 * Adds the credentials to each request of a requester.
 */
@FunctionalInterface
public interface AuthProvider {

    void authorize(RequestHeaders headers, RestRequest request);
}
