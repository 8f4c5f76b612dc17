package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Text;

/**
 * A text field holding a whole number, bound to a long of a model. A blank or non-numeric text
 * reads as 0.
 */
public abstract class ModelFormFieldTextLong<M> extends ModelFormField<M, Long> {

    public ModelFormFieldTextLong(Text control) {
        this(null, control);
    }

    public ModelFormFieldTextLong(M model, Text control) {
        super(model, control);
    }

    @Override
    protected Long getValueFromControl() {
        final Long value = parseLong((Text) getControl());
        return value != null ? value : 0L;
    }

    @Override
    protected void setValueInControl(Long value) {
        ((Text) getControl()).setText(value != null ? value.toString() : "");
    }
}
