package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Combo;

/**
 * A combo bound to a config item that holds one of a set of values: entry i of the combo stands
 * for values[i]. A value not in the set selects nothing.
 */
public class ConfigFormFieldCombo extends ConfigFormField<Combo, String> {

    private final String[] values;

    public ConfigFormFieldCombo(ConfigItem<String> model, Combo control, String[] values) {
        super(null, control);
        this.values = values;
        setModel(model); // after the values are known
    }

    @Override
    protected String getValueFromControl() {
        final int index = getControl().getSelectionIndex();
        return index >= 0 && index < values.length ? values[index] : null;
    }

    @Override
    protected void setValueInControl(String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                getControl().select(i);
                return;
            }
        }
        getControl().deselectAll();
    }
}
