/*
 * Configures a composite's GridLayout in place through chained calls, so each setter edits the
 * layout the composite actually uses. Margin, spacing and column settings write straight into that
 * layout object. Group visibility, enabling and inclusion are passed to a ControlGroups instance
 * that this builder owns.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the GridLayout of a composite in chained calls. Values of -1 leave a setting as it is.
 */
public class GridLayoutBuilder {

    private final Composite composite;
    private final GridLayout layout;
    private final ControlGroups groups = new ControlGroups();

    public GridLayoutBuilder(Composite composite) {
        this.composite = composite;
        // An existing GridLayout is reused so that settings made elsewhere survive; any other kind
        // of layout is replaced.
        if (composite.getLayout() instanceof GridLayout) {
            layout = (GridLayout) composite.getLayout();
        } else {
            // The new layout has one column with unequal widths, so a composite without a
            // GridLayout still lays out before columns() is called.
            layout = new GridLayout(1, false);
            composite.setLayout(layout);
        }
    }

    public static GridLayoutBuilder create(Composite composite) {
        return new GridLayoutBuilder(composite);
    }

    public Composite getComposite() {
        return composite;
    }

    public GridLayout getLayout() {
        return layout;
    }

    public GridLayoutBuilder columns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    public GridLayoutBuilder equalWidth(boolean equal) {
        layout.makeColumnsEqualWidth = equal;
        return this;
    }

    /**
     * No margins and no spacing.
     */
    public GridLayoutBuilder compact() {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return this;
    }

    public GridLayoutBuilder margin(int margin) {
        return margin(margin, margin);
    }

    public GridLayoutBuilder margin(int width, int height) {
        return margin(width, height, width, height);
    }

    /**
     * SWT adds marginWidth to both the left and right margins (and marginHeight to top and
     * bottom). Folding those values into the per-side margins and then zeroing them keeps the
     * current total margins. Example: with marginWidth 5 and marginLeft 0, marginLeft becomes 5
     * and marginWidth becomes 0, so margin(-1, 10, -1, 10) leaves the left margin at 5.
     */
    public GridLayoutBuilder margin(int left, int top, int right, int bottom) {
        layout.marginLeft += layout.marginWidth;
        layout.marginRight += layout.marginWidth;
        layout.marginTop += layout.marginHeight;
        layout.marginBottom += layout.marginHeight;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        // A negative value keeps that side's folded margin unchanged.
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

    public GridLayoutBuilder spacing(int spacing) {
        return spacing(spacing, spacing);
    }

    public GridLayoutBuilder spacing(int horizontal, int vertical) {
        // A negative value leaves that spacing unchanged, so spacing(-1, 4) changes only the
        // vertical gap.
        if (horizontal >= 0) {
            layout.horizontalSpacing = horizontal;
        }
        if (vertical >= 0) {
            layout.verticalSpacing = vertical;
        }
        return this;
    }

    /**
     * Controls are registered under a group key here, so the later setVisible, setEnabled and
     * include calls can act on them together.
     */
    public GridLayoutBuilder addGroupControls(Object group, Control... controls) {
        groups.add(group, controls);
        return this;
    }

    public GridLayoutBuilder setVisible(boolean visible, Object... groupIds) {
        groups.setVisible(visible, groupIds);
        return this;
    }

    public GridLayoutBuilder setEnabled(Object group, boolean enabled) {
        groups.setEnabled(group, enabled);
        return this;
    }

    public GridLayoutBuilder include(boolean include, Object... groupIds) {
        groups.include(include, groupIds);
        return this;
    }
}
