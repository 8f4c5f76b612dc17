/*
 * Reads a system property as an Integer; text that is not a decimal int makes getValue throw
 * NumberFormatException from Integer.valueOf.
 */
package com.renrilin.utils.properties;

public class IntProperty extends AbstractProperty<Integer> {

    public static IntProperty create() {
        return new IntProperty();
    }

    @Override
    protected Integer parse(String text) {
        return Integer.valueOf(text);
    }
}
