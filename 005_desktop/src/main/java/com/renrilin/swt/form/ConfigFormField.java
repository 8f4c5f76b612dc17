package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Control;

/**
 * A form field bound to a config item. A locked config item locks the field.
 */
public abstract class ConfigFormField<C extends Control, V> extends FormField<C, V> {

    private ConfigItem<V> model;

    @SafeVarargs
    public ConfigFormField(ConfigItem<V> model, C... controls) {
        super(controls);
        setModel(model);
    }

    /**
     * Binds the field to the item and loads its value.
     */
    public void setModel(ConfigItem<V> model) {
        this.model = model;
        update(true);
    }

    public ConfigItem<V> getModel() {
        return model;
    }

    @Override
    protected boolean hasModel() {
        return model != null;
    }

    @Override
    protected V getModelValue() {
        return model.getValue();
    }

    @Override
    public boolean isLocked() {
        return model != null && model.isLocked();
    }
}
