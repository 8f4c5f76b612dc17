package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IValueConverter;

import org.eclipse.swt.widgets.Text;

/**
 * A text field holding a whole number, bound to a long config item, optionally shown in another
 * unit through a converter. Only digits can be entered; a blank field reads as 0.
 */
public class ConfigFormFieldTextLong extends ConfigFormField<Text, Long> {

    private IValueConverter<Long> converter;

    public ConfigFormFieldTextLong(ConfigItem<Long> model, Text control) {
        this(model, null, control);
    }

    public ConfigFormFieldTextLong(ConfigItem<Long> model, IValueConverter<Long> converter, Text control) {
        super(null, control);
        this.converter = converter;
        control.addVerifyListener(DigitsOnly.INSTANCE);
        setModel(model); // after the converter is set
    }

    @Override
    protected Long getValueFromControl() {
        final Long shown = parseLong(getControl());
        final long value = shown != null ? shown : 0L;
        return converter != null ? converter.toModel(value) : value;
    }

    @Override
    protected void setValueInControl(Long value) {
        final Long shown = converter != null ? converter.toDisplay(value) : value;
        getControl().setText(shown != null ? shown.toString() : "");
    }

    @Override
    protected Long normalize(Long modelValue) {
        return converter != null && modelValue != null ? converter.toModel(converter.toDisplay(modelValue)) : modelValue;
    }
}
