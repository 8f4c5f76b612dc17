package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

import java.util.Set;

/**
 * An event reporting the outcome of a service request: success, or the error codes.
 */
public interface IServiceEvent extends IEvent {

    boolean isSuccess();

    Set<Integer> getErrors();
}
