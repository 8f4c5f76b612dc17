/*
 * A text field whose subclasses read a string from the model; it compares trimmed text against the
 * model value.
 */
package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Text;

/**
 * A text field bound to a string of a model; its value is the trimmed text.
 */
public abstract class ModelFormFieldText<M> extends ModelFormField<M, String> {

    public ModelFormFieldText(Text control) {
        this(null, control);
    }

    public ModelFormFieldText(M model, Text control) {
        super(model, control);
    }

    @Override
    protected String getValueFromControl() {
        return ((Text) getControl()).getText().trim();
    }

    @Override
    protected void setValueInControl(String value) {
        ((Text) getControl()).setText(value != null ? value : "");
    }

    @Override
    protected String normalize(String modelValue) {
        // Trimming, with null as "", matches what getValueFromControl reads back. A model value of
        // " x " or null therefore does not count as modified.
        return modelValue != null ? modelValue.trim() : "";
    }

    /**
     * Blank or whitespace-only text counts as empty.
     */
    public boolean isEmpty() {
        return getValueFromControl().length() == 0;
    }
}
