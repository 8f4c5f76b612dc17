/*
 * Reads a system property as a Path, built by Path.of from the trimmed text of the value or the
 * default.
 */
package com.renrilin.utils.properties;

import java.nio.file.Path;

public class PathProperty extends AbstractProperty<Path> {

    public static PathProperty create() {
        return new PathProperty();
    }

    @Override
    protected Path parse(String text) {
        return Path.of(text);
    }
}
