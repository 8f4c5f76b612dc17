/*
 * Binds a check box to a boolean config item, reading and writing its selection as the value; a
 * null model value shows unchecked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Button;

/**
 * A check box bound to a boolean config item.
 */
public class ConfigFormFieldCheckbox extends ConfigFormField<Button, Boolean> {

    public ConfigFormFieldCheckbox(ConfigItem<Boolean> model, Button control) {
        super(model, control);
    }

    @Override
    protected Boolean getValueFromControl() {
        return getControl().getSelection();
    }

    @Override
    protected void setValueInControl(Boolean value) {
        // Null unboxes to nothing here, so it is treated as false.
        getControl().setSelection(value != null && value);
    }
}
