package com.ixlatra.service.model;

/**
 * Told when a model it observes has changed.
 */
public interface IModelObserver {

    void modelChanged(Model model);
}
