package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IValueConverter;

import org.eclipse.swt.widgets.Text;

/**
 * A text field holding a whole number, bound to an integer config item, optionally shown in
 * another unit through a converter. Only digits can be entered; a blank field reads as 0.
 */
public class ConfigFormFieldTextInteger extends ConfigFormField<Text, Integer> {

    private IValueConverter<Integer> converter;

    public ConfigFormFieldTextInteger(ConfigItem<Integer> model, Text control) {
        this(model, null, control);
    }

    public ConfigFormFieldTextInteger(ConfigItem<Integer> model, IValueConverter<Integer> converter, Text control) {
        super(null, control);
        this.converter = converter;
        control.addVerifyListener(DigitsOnly.INSTANCE);
        setModel(model); // after the converter is set
    }

    @Override
    protected Integer getValueFromControl() {
        final Long shown = parseLong(getControl());
        final int value = shown != null && shown <= Integer.MAX_VALUE ? shown.intValue() : 0;
        return converter != null ? converter.toModel(value) : value;
    }

    @Override
    protected void setValueInControl(Integer value) {
        final Integer shown = converter != null ? converter.toDisplay(value) : value;
        getControl().setText(shown != null ? shown.toString() : "");
    }

    @Override
    protected Integer normalize(Integer modelValue) {
        return converter != null && modelValue != null ? converter.toModel(converter.toDisplay(modelValue)) : modelValue;
    }
}
