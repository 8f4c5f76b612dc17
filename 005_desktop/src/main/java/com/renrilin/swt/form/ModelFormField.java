package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Control;

/**
 * A form field bound to a value of a model object, read through getValueFromModel. The model can
 * be set later or swapped (e.g. when another item of a list is selected).
 */
public abstract class ModelFormField<M, V> extends FormField<Control, V> {

    private M model;

    public ModelFormField(M model, Control... controls) {
        super(controls);
        setModel(model);
    }

    protected abstract V getValueFromModel(M model);

    /**
     * Binds the field to the model and loads its value.
     */
    public void setModel(M model) {
        this.model = model;
        update(true);
    }

    public M getModel() {
        return model;
    }

    @Override
    protected boolean hasModel() {
        return model != null;
    }

    @Override
    protected V getModelValue() {
        return getValueFromModel(model);
    }

    @Override
    public boolean isLocked() {
        return false;
    }
}
