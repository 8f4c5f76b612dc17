/*
 * Service event that records whether an operation succeeded, plus a set of integer error codes;
 * the source is held by the Event superclass.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractServiceEvent extends Event implements IServiceEvent {

    private final boolean success;
    private final Set<Integer> errors;

    public AbstractServiceEvent(Object source, boolean success, Set<Integer> errors) {
        super(source);
        this.success = success;
        this.errors = errors;
    }

    @Override
    public Set<Integer> getErrors() {
        // A null set gives a new empty set on each call, so callers need no null check, but
        // anything added to that set is not kept.
        if (errors == null) {
            return new HashSet<Integer>();
        }
        return errors;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }
}
