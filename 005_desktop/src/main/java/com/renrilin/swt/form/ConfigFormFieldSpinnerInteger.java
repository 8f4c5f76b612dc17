/*
 * Binds a spinner to an integer config item, with the spinner's selection as the value.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Spinner;

/**
 * A spinner bound to an integer config item.
 */
public class ConfigFormFieldSpinnerInteger extends ConfigFormField<Spinner, Integer> {

    public ConfigFormFieldSpinnerInteger(ConfigItem<Integer> model, Spinner control) {
        super(model, control);
    }

    @Override
    protected Integer getValueFromControl() {
        return getControl().getSelection();
    }

    @Override
    protected void setValueInControl(Integer value) {
        // A null model value shows the spinner's minimum.
        getControl().setSelection(value != null ? value : getControl().getMinimum());
    }
}
