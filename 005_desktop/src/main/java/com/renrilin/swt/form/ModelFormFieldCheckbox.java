/*
 * A check box field whose subclasses read the model's boolean, taking the box's selection as the
 * value.
 */
package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Button;

/**
 * A check box bound to a boolean of a model.
 */
public abstract class ModelFormFieldCheckbox<M> extends ModelFormField<M, Boolean> {

    public ModelFormFieldCheckbox(Button control) {
        this(null, control);
    }

    public ModelFormFieldCheckbox(M model, Button control) {
        super(model, control);
    }

    @Override
    protected Boolean getValueFromControl() {
        return ((Button) getControl()).getSelection();
    }

    @Override
    protected void setValueInControl(Boolean value) {
        ((Button) getControl()).setSelection(value != null && value);
    }

    @Override
    protected Boolean normalize(Boolean modelValue) {
        // Null counts as false, matching what an unchecked box reads back, so a null model value
        // is not reported as modified.
        return modelValue != null && modelValue;
    }
}
