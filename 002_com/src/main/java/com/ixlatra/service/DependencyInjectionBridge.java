package com.ixlatra.service;

import com.google.inject.Injector;

/**
 * Gives code that is not made by the injector (handlers, older controllers) the objects of the
 * running service's injector.
 */
public final class DependencyInjectionBridge {

    private static volatile Injector injector;

    private DependencyInjectionBridge() {
    }

    static void setInjector(Injector value) {
        injector = value;
    }

    public static <T> T getDependency(Class<T> type) {
        Injector i = injector;
        if (i == null) {
            throw new IllegalStateException("The service's injector is not made yet; no " + type.getName());
        }
        return i.getInstance(type);
    }
}
