package com.renrilin.swt.form.converter;

/**
 * Converts between the value a model stores and the value a form field shows, e.g. minutes
 * stored and days shown.
 */
public interface IValueConverter<V> {

    V toDisplay(V modelValue);

    V toModel(V displayValue);
}
