package com.ixlatra.service.event;

/**
 * Posted once the service has finished starting up.
 */
public class ServiceReadyEvent implements IServiceEvent {

    @Override
    public String toString() {
        return "ServiceReadyEvent";
    }
}
