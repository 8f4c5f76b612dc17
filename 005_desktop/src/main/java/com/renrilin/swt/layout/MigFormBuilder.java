package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * A form laid out by MigLayout: controls fill the cells in the order they are created, as the
 * layout's and each control's constraints say.
 */
public class MigFormBuilder extends AbstractFormBuilder {

    private final IMigLayout layout;

    public MigFormBuilder(AppComposite composite) {
        this(composite, new MigLayout(), null);
    }

    public MigFormBuilder(AppComposite composite, IMigLayout layout) {
        this(composite, layout, null);
    }

    public MigFormBuilder(AppComposite composite, String layoutConstraints, String columns, String rows, Font font) {
        this(composite, new MigLayout(layoutConstraints, columns, rows), font);
    }

    public MigFormBuilder(AppComposite composite, IMigLayout layout, Font font) {
        super(composite, font);
        this.layout = layout;
        composite.setLayout(layout.getLayout());
    }

    public IMigLayout layout() {
        return layout;
    }

    public MigLayoutDataBuilder layout(Control c) {
        return new MigLayoutDataBuilder(c);
    }

    public MigLayoutDataBuilder layout(AbstractFormBuilder form) {
        return layout(form.getComposite());
    }

    @Override
    protected void setWidth(Control control, int width) {
        layout(control).size(width, SWT.DEFAULT);
    }

    /**
     * A nested Mig form in a new child composite.
     */
    public MigFormBuilder createForm() {
        return new MigFormBuilder(createChild(), new MigLayout(), getFont());
    }

    /**
     * A rule across the whole row.
     */
    @Override
    public HorizontalRule createHorizontalRule() {
        final HorizontalRule hr = super.createHorizontalRule();
        layout(hr).growx().getData().spanX();
        return hr;
    }

    public HorizontalRule createHorizontalRule(int span) {
        final HorizontalRule hr = super.createHorizontalRule();
        layout(hr).span(span).growx();
        return hr;
    }
}
