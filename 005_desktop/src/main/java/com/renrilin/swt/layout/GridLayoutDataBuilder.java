package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the GridData of a control in chained calls; the control keeps its existing GridData, so
 * calls add up. Values of -1 (SWT.DEFAULT) leave a setting as it is. Built without a control, it
 * only collects the settings.
 */
public class GridLayoutDataBuilder {

    private final Control control;
    private final GridData data;

    public GridLayoutDataBuilder() {
        this.control = null;
        this.data = new GridData();
    }

    public GridLayoutDataBuilder(Control control) {
        this.control = control;
        if (control.getLayoutData() instanceof GridData) {
            data = (GridData) control.getLayoutData();
        } else {
            data = new GridData();
            control.setLayoutData(data);
        }
    }

    public static GridLayoutDataBuilder create(Control control) {
        return new GridLayoutDataBuilder(control);
    }

    public static GridLayoutDataBuilder create(AbstractFormBuilder form) {
        return new GridLayoutDataBuilder(form.getComposite());
    }

    public Control getControl() {
        return control;
    }

    public GridData getData() {
        return data;
    }

    /**
     * Fills the cell and takes a share of the spare room in each direction given.
     */
    public GridLayoutDataBuilder fill(boolean horizontal, boolean vertical) {
        data.grabExcessHorizontalSpace = horizontal;
        data.grabExcessVerticalSpace = vertical;
        if (horizontal) {
            data.horizontalAlignment = SWT.FILL;
        }
        if (vertical) {
            data.verticalAlignment = SWT.FILL;
        }
        return this;
    }

    public GridLayoutDataBuilder span(int columns) {
        data.horizontalSpan = columns;
        return this;
    }

    public GridLayoutDataBuilder span(int columns, int rows) {
        data.horizontalSpan = columns;
        data.verticalSpan = rows;
        return this;
    }

    public GridLayoutDataBuilder align(int horizontal, int vertical) {
        if (horizontal != SWT.DEFAULT) {
            data.horizontalAlignment = horizontal;
        }
        if (vertical != SWT.DEFAULT) {
            data.verticalAlignment = vertical;
        }
        return this;
    }

    public GridLayoutDataBuilder size(int width, int height) {
        if (width != SWT.DEFAULT) {
            data.widthHint = width;
        }
        if (height != SWT.DEFAULT) {
            data.heightHint = height;
        }
        return this;
    }

    public GridLayoutDataBuilder minSize(int width, int height) {
        data.minimumWidth = width;
        data.minimumHeight = height;
        return this;
    }

    public GridLayoutDataBuilder indent(int x, int y) {
        if (x != SWT.DEFAULT) {
            data.horizontalIndent = x;
        }
        if (y != SWT.DEFAULT) {
            data.verticalIndent = y;
        }
        return this;
    }

    public GridLayoutDataBuilder indentX(int x) {
        data.horizontalIndent = x;
        return this;
    }

    public GridLayoutDataBuilder indentY(int y) {
        data.verticalIndent = y;
        return this;
    }

    /**
     * Shows the control in its cell, or hides it and gives up the cell.
     */
    public GridLayoutDataBuilder include(boolean include) {
        data.exclude = !include;
        if (control != null) {
            control.setVisible(include);
        }
        return this;
    }

    public GridLayoutDataBuilder visible(boolean visible) {
        if (control != null) {
            control.setVisible(visible);
        }
        return this;
    }
}
