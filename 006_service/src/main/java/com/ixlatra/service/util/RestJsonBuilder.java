package com.ixlatra.service.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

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
        // enums by name, also where a field is declared as Enum<?> (Gson cannot look into java.lang.Enum)
        JsonSerializer<Enum<?>> enumByName = (e, type, context) -> new JsonPrimitive(e.name());
        return new GsonBuilder().registerTypeHierarchyAdapter(Enum.class, enumByName).setExclusionStrategies(new ExclusionStrategy() {
            public boolean shouldSkipField(FieldAttributes f) {
                return excluded.contains(f.getName());
            }

            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
    }
}
