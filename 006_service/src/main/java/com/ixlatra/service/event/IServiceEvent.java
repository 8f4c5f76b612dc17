package com.ixlatra.service.event;

/**
 * Marks the events the service posts on its event bus.
 */
public interface IServiceEvent {
}
