package com.renrilin.rest.requester;

/**
 * Makes requests against one server (its URL prefix), with the requester's credentials.
 */
public interface IRestRequester {

    RestRequest get(String path);

    RestRequest post(String path);
}
