package com.ixlatra.service;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * The Guice scope of {@link com.renrilin.service.AuthScope}: one instance per key from
 * {@link #enter()} to {@link #exit()}, i.e. for one authorization.
 */
class AuthorizationScope implements Scope {

    private final Map<Key<?>, Object> instances = new HashMap<>();
    private boolean active;

    synchronized void enter() {
        active = true;
    }

    /**
     * Leave the scope and drop its instances; the next authorization makes new ones.
     */
    synchronized void exit() {
        active = false;
        instances.clear();
    }

    synchronized boolean isActive() {
        return active;
    }

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        return () -> {
            synchronized (AuthorizationScope.this) {
                if (!active) {
                    throw new OutOfScopeException("Not authorized, no " + key);
                }
                @SuppressWarnings("unchecked")
                T instance = (T) instances.get(key);
                if (instance == null) {
                    instance = unscoped.get();
                    instances.put(key, instance);
                }
                return instance;
            }
        };
    }

    @Override
    public String toString() {
        return "AuthScope";
    }
}
