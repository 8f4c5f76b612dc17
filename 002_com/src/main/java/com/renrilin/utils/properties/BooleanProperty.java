/*
 * Reads a system property as a Boolean through AbstractProperty; Boolean.valueOf gives true only
 * for the text "true" in any letter case, so any other text reads as false.
 */
package com.renrilin.utils.properties;

public class BooleanProperty extends AbstractProperty<Boolean> {

    public static BooleanProperty create() {
        return new BooleanProperty();
    }

    @Override
    protected Boolean parse(String text) {
        return Boolean.valueOf(text);
    }

    /**
     * @return the value, false while it is null
     */
    public boolean getValueAsPrimitive() {
        return Boolean.TRUE.equals(getValue());
    }
}
