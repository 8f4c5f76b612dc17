package com.renrilin.service.app;

/**
 * The life of the service as its pieces may drive it.
 */
public interface IServiceLifecycle {

    /**
     * Deauthorize this computer.
     *
     * @param reason the error that the authority is told of, null for none
     * @param message why, for the log
     */
    void deauthorize(Enum<?> reason, String message);

    /**
     * @return whether the service is stopping or stopped
     */
    boolean isStopped();
}
