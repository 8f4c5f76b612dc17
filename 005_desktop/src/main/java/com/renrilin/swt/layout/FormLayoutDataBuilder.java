package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the FormData of a control in chained calls, placing it relative to the form's edges or
 * to other controls. after() and below() keep the spacing set on this builder from the neighbour.
 * A builder without a control is a template: the form copies its spacing to the builders it hands
 * out.
 */
public class FormLayoutDataBuilder {

    private static final String EXCLUDED_HEIGHT = FormLayoutDataBuilder.class.getName() + ".height";

    private Control control;
    private FormData data;
    private int spacingX = 0;
    private int spacingY = 0;

    public FormLayoutDataBuilder() {
        this.data = new FormData();
    }

    public FormLayoutDataBuilder(Control control) {
        setControl(control);
    }

    /**
     * @return a builder for the control with this builder's spacing
     */
    public FormLayoutDataBuilder create(Control c) {
        final FormLayoutDataBuilder b = newInstance();
        b.setControl(c);
        b.spacingX = spacingX;
        b.spacingY = spacingY;
        return b;
    }

    /**
     * Subclasses return their own kind, so the builders a form hands out keep it.
     */
    protected FormLayoutDataBuilder newInstance() {
        try {
            return getClass().getConstructor().newInstance();
        } catch (Exception e) {
            return new FormLayoutDataBuilder();
        }
    }

    private void setControl(Control c) {
        this.control = c;
        if (c.getLayoutData() instanceof FormData) {
            data = (FormData) c.getLayoutData();
        } else {
            data = new FormData();
            c.setLayoutData(data);
        }
    }

    public Control getControl() {
        return control;
    }

    public FormData getData() {
        return data;
    }

    public FormLayoutDataBuilder spacing(int x, int y) {
        spacingX = x;
        spacingY = y;
        return this;
    }

    /**
     * Right of the control, top-aligned with it.
     */
    public FormLayoutDataBuilder after(Control c) {
        return after(c, c, SWT.TOP);
    }

    /**
     * Right of the control, top-aligned with the other one (no vertical placement when null).
     */
    public FormLayoutDataBuilder after(Control c, Control alignWith) {
        return after(c, alignWith, SWT.TOP);
    }

    /**
     * Right of the control, aligned with the other one's top, centre or bottom.
     */
    public FormLayoutDataBuilder after(Control c, Control alignWith, int alignment) {
        data.left = new FormAttachment(c, spacingX);
        if (alignWith != null) {
            data.top = new FormAttachment(alignWith, 0, alignment);
        }
        return this;
    }

    /**
     * Under the control, left-aligned with it.
     */
    public FormLayoutDataBuilder below(Control c) {
        data.top = new FormAttachment(c, spacingY);
        data.left = new FormAttachment(c, 0, SWT.LEFT);
        return this;
    }

    /**
     * Bottom edge just above the control.
     */
    public FormLayoutDataBuilder down(Control c) {
        data.bottom = new FormAttachment(c, -spacingY, SWT.TOP);
        return this;
    }

    public FormLayoutDataBuilder leftEdge() {
        data.left = new FormAttachment(0, spacingX);
        return this;
    }

    /**
     * Left edge in line with the control's left edge.
     */
    public FormLayoutDataBuilder leftEdge(Control c) {
        data.left = new FormAttachment(c, spacingX, SWT.LEFT);
        return this;
    }

    public FormLayoutDataBuilder topEdge() {
        data.top = new FormAttachment(0, spacingY);
        return this;
    }

    public FormLayoutDataBuilder rightEdge() {
        data.right = new FormAttachment(100, -spacingX);
        return this;
    }

    public FormLayoutDataBuilder bottomEdge() {
        data.bottom = new FormAttachment(100, -spacingY);
        return this;
    }

    /**
     * Right edge in line with the control's right edge.
     */
    public FormLayoutDataBuilder rightEdge(Control c) {
        data.right = new FormAttachment(c, -spacingX, SWT.RIGHT);
        return this;
    }

    public FormLayoutDataBuilder left(FormAttachment a) {
        data.left = a;
        return this;
    }

    public FormLayoutDataBuilder top(FormAttachment a) {
        data.top = a;
        return this;
    }

    public FormLayoutDataBuilder right(FormAttachment a) {
        data.right = a;
        return this;
    }

    public FormLayoutDataBuilder bottom(FormAttachment a) {
        data.bottom = a;
        return this;
    }

    /**
     * Top left corner at a fixed position in the form.
     */
    public FormLayoutDataBuilder location(int x, int y) {
        data.left = new FormAttachment(0, x);
        data.top = new FormAttachment(0, y);
        return this;
    }

    public FormLayoutDataBuilder size(int width, int height) {
        data.width = width;
        data.height = height;
        return this;
    }

    /**
     * Covers the bottom border of the given control (a tab folder) with a strip of the colour, drawn
     * above it.
     */
    public FormLayoutDataBuilder whiteBox(Control c, Color color) {
        control.setBackground(color);
        data.left = new FormAttachment(c, 2, SWT.LEFT);
        data.right = new FormAttachment(c, -2, SWT.RIGHT);
        data.top = new FormAttachment(c, -4, SWT.BOTTOM);
        data.bottom = new FormAttachment(c, -1, SWT.BOTTOM);
        control.moveAbove(c);
        return this;
    }

    /**
     * Shows the control, or hides it and collapses it to no height so that what is attached below
     * it moves up. Its own height setting comes back when it is included again.
     */
    public FormLayoutDataBuilder include(boolean include) {
        final Object stashed = control.getData(EXCLUDED_HEIGHT);
        if (!include && stashed == null) {
            control.setData(EXCLUDED_HEIGHT, data.height);
            data.height = 0;
        } else if (include && stashed != null) {
            data.height = (Integer) stashed;
            control.setData(EXCLUDED_HEIGHT, null);
        }
        control.setVisible(include);
        return this;
    }

    public FormLayoutDataBuilder visible(boolean visible) {
        control.setVisible(visible);
        return this;
    }
}
