package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the system property that a static {@link AbstractProperty} field of a
 * {@link PropertyContainer} reads, and its default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String name();

    /** The value used while the system property is not set. */
    String defaultValue() default "";

    /** No default: the value is null while the system property is not set. */
    boolean defaultToNull() default false;

    /** The value is read once, on first use; later changes need a restart. */
    boolean requiresRestart() default true;
}
