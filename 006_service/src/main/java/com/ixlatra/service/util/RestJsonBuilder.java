package com.ixlatra.service.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds the Gson that writes the REST and web socket messages, leaving out the named fields
 * wherever they occur.
 */
public class RestJsonBuilder {

    private final Set<String> excluded = new HashSet<String>();

    public RestJsonBuilder excludeFields(String... names) {
        excluded.addAll(Arrays.asList(names));
        return this;
    }

    public Gson create() {
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            public boolean shouldSkipField(FieldAttributes f) {
                return excluded.contains(f.getName());
            }

            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
    }
}
