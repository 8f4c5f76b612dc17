package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A typed value read from a system property. The instance is made by a static factory in a static
 * field initializer of a {@link PropertyContainer}; on first use it finds that field and takes its
 * name and default from the field's {@link Property}.
 */
public abstract class AbstractProperty<T> {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Class<?> owner;
    private volatile Property annotation;
    private volatile String description;
    private volatile boolean read;
    private volatile T value;

    protected AbstractProperty() {
        // the declaring class is the first caller that is not a property class (the factory runs
        // inside the container's static initializer)
        this.owner = WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> !AbstractProperty.class.isAssignableFrom(c))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No declaring class for property")));
    }

    protected abstract T parse(String text);

    private Property getAnnotation() {
        Property p = this.annotation;
        if (p == null) {
            for (Field field : owner.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Property.class)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(null) == this) {
                        PropertyDescription d = field.getAnnotation(PropertyDescription.class);
                        this.description = d == null ? null : d.value();
                        p = field.getAnnotation(Property.class);
                        this.annotation = p;
                        break;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Unable to read property field " + field, e);
                }
            }
            if (p == null) {
                throw new IllegalStateException("No @Property field in " + owner.getName() + " holds this property");
            }
        }
        return p;
    }

    public String getPropertyName() {
        return getAnnotation().name();
    }

    public String getDescription() {
        getAnnotation();
        return description;
    }

    /**
     * @return the system property's value, else the default (null with defaultToNull)
     */
    public T getValue() {
        Property p = getAnnotation();
        if (p.requiresRestart() && read) {
            return value;
        }
        String text = System.getProperty(p.name());
        if (text == null || text.trim().isEmpty()) {
            text = p.defaultToNull() ? null : p.defaultValue();
        }
        T v = text == null ? null : parse(text.trim());
        this.value = v;
        this.read = true;
        return v;
    }

    @Override
    public String toString() {
        return getPropertyName() + "=" + getValue();
    }
}
