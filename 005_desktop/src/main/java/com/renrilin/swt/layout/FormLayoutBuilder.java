/*
 * Wraps one composite's FormLayout, reusing the one already set or installing a new one, and
 * changes its margins and spacing through chained calls that each return this builder. It also
 * holds a ControlGroups for showing or enabling sets of controls together.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the FormLayout of a composite in chained calls. Values of -1 leave a setting as it is.
 */
public class FormLayoutBuilder {

    private final Composite composite;
    private final FormLayout layout;
    /**
     * Belongs to this builder alone; groups registered here are unknown to any other builder on
     * the same composite.
     */
    private final ControlGroups groups = new ControlGroups();

    public FormLayoutBuilder(Composite composite) {
        this.composite = composite;
        // Reusing an existing FormLayout keeps the margins and spacing set on it earlier.
        if (composite.getLayout() instanceof FormLayout) {
            layout = (FormLayout) composite.getLayout();
        } else {
            layout = new FormLayout();
            composite.setLayout(layout);
        }
    }

    public Composite getComposite() {
        return composite;
    }

    public FormLayout getLayout() {
        return layout;
    }

    /**
     * Zeroes every margin and the spacing, so controls touch the composite's edges and each other.
     */
    public FormLayoutBuilder compact() {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
        layout.spacing = 0;
        return this;
    }

    public FormLayoutBuilder margin(int margin) {
        return margin(margin, margin);
    }

    public FormLayoutBuilder margin(int width, int height) {
        return margin(width, height, width, height);
    }

    public FormLayoutBuilder margin(int left, int top, int right, int bottom) {
        // FormLayout adds marginWidth and marginHeight to the side margins, so they are cleared
        // and the four values alone decide; margin(5) becomes margin(5, 5, 5, 5), and a negative
        // side such as -1 keeps its current value.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        if (left >= 0) {
            layout.marginLeft = left;
        }
        if (top >= 0) {
            layout.marginTop = top;
        }
        if (right >= 0) {
            layout.marginRight = right;
        }
        if (bottom >= 0) {
            layout.marginBottom = bottom;
        }
        return this;
    }

    public FormLayoutBuilder spacing(int spacing) {
        layout.spacing = spacing;
        return this;
    }

    public FormLayoutBuilder addGroupControls(Object group, Control... controls) {
        groups.add(group, controls);
        return this;
    }

    public FormLayoutBuilder setVisible(boolean visible, Object... groupIds) {
        groups.setVisible(visible, groupIds);
        return this;
    }

    public FormLayoutBuilder setEnabled(Object group, boolean enabled) {
        groups.setEnabled(group, enabled);
        return this;
    }
}
