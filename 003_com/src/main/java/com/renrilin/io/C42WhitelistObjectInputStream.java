package com.renrilin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An {@code C42WhitelistObjectInputStream} object is an ObjectInputStream that adds protection for common deserialize
 * vulnerabilities. This is a whitelist approach, hence the name.
 * <p>
 * If we run into com.renrilin packages we need to serialize to that can't be part of a default whitelist in the right
 * spot, then we need to add them below.
 * 
 */
public class C42WhitelistObjectInputStream extends ObjectInputStream {
    /**
     * Array class names start with "[", e.g. "[B" for byte[], so every array class passes on this
     * prefix.
     */
    private static final String WHITELIST_ARRAY = "[";
    private static final String WHITELIST_PACKAGES_1 = "com.renrilin";
    private static final String WHITELIST_PACKAGES_2 = "com.ixlatra";
    private static final String WHITELIST_PACKAGES_3 = "java.lang";
    private static final String WHITELIST_PACKAGES_4 = "java.util";
    private static final String WHITELIST_PACKAGES_5 = "com.google.common.collect";
    private static final String WHITELIST_PACKAGES_6 = "com.google.inject.internal";
    /**
     * The two class entries below must match the full name exactly. The package entries above are
     * prefix matches.
     */
    private static final String WHITELIST_CLASSES_1 = "java.io.File";
    private static final String WHITELIST_CLASSES_2 = "sun.util.calendar.ZoneInfo";

    public C42WhitelistObjectInputStream(final InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected final Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The check runs before super.resolveClass, so a class that is not listed is never loaded.
        // The InvalidClassException comes out of readObject.
        if (!isOk(desc.getName())) {
            throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
        }
        return super.resolveClass(desc);
    }

    /**
     * Plain startsWith checks on the binary class name. The package entries also cover their
     * subpackages and nested classes.
     */
    private boolean isOk(final String name) {
        return name.startsWith(WHITELIST_ARRAY) || name.startsWith(WHITELIST_PACKAGES_1)
                || name.startsWith(WHITELIST_PACKAGES_2) || name.startsWith(WHITELIST_PACKAGES_3)
                || name.startsWith(WHITELIST_PACKAGES_4) || name.startsWith(WHITELIST_PACKAGES_5)
                || name.startsWith(WHITELIST_PACKAGES_6) || name.equals(WHITELIST_CLASSES_1)
                || name.equals(WHITELIST_CLASSES_2);
    }
}
