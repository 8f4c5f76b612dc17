package com.renrilin.setting;

import java.util.Objects;

/**
 * A named setting of a type, with its default value; values are kept as text.
 *
 * @param <T> the type of the value
 */
public abstract class SettingDefinition<T> {

    private final String name;
    private final T defaultValue;

    protected SettingDefinition(String name, T defaultValue) {
        this.name = Objects.requireNonNull(name);
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the value of the text, or null when it is not one
     */
    public abstract T parse(String text);

    public String format(T value) {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SettingDefinition && ((SettingDefinition<?>) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
