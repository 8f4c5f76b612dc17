package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * A form in a FormLayout: each control is placed by attaching it to the form's edges or to other
 * controls. The data builder set with setFormLayoutDataBuilder is the template (its spacing) for
 * every layout(control) call.
 */
public class FormBuilder extends AbstractFormBuilder {

    private final FormLayoutBuilder layoutBuilder;
    private FormLayoutDataBuilder dataBuilder = new FormLayoutDataBuilder();

    public FormBuilder(AppComposite composite) {
        this(composite, null);
    }

    public FormBuilder(AppComposite composite, Font font) {
        this(composite, new FormLayoutBuilder(composite), font);
    }

    public FormBuilder(AppComposite composite, FormLayoutBuilder layoutBuilder, Font font) {
        super(composite, font);
        this.layoutBuilder = layoutBuilder;
    }

    public void setFormLayoutDataBuilder(FormLayoutDataBuilder dataBuilder) {
        this.dataBuilder = dataBuilder;
    }

    public FormLayoutBuilder layout() {
        return layoutBuilder;
    }

    public FormLayoutDataBuilder layout(Control c) {
        return dataBuilder.create(c);
    }

    public FormLayoutDataBuilder layout(AbstractFormBuilder form) {
        return layout(form.getComposite());
    }

    @Override
    protected void setWidth(Control control, int width) {
        layout(control).size(width, SWT.DEFAULT);
    }

    public FormBuilder createForm() {
        return createForm(null, SWT.NONE);
    }

    public FormBuilder createForm(String id) {
        return createForm(id, SWT.NONE);
    }

    public FormBuilder createForm(String id, int style) {
        return new FormBuilder(createChild(id, style), getFont());
    }
}
