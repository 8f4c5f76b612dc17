package com.renrilin.swt.layout;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.ConstraintParser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Sets up the MigLayout constraints (CC) of a control in chained calls; the control keeps its
 * existing constraints, so calls add up. Sizes are MigLayout unit strings and a null leaves a
 * setting as it is.
 */
public class MigLayoutDataBuilder {

    private final Control control;
    private CC cc;

    public MigLayoutDataBuilder(Control control) {
        this.control = control;
        final Object data = control.getLayoutData();
        if (data instanceof CC) {
            cc = (CC) data;
        } else if (data instanceof String) {
            cc = ConstraintParser.parseComponentConstraint(ConstraintParser.prepare((String) data));
        } else {
            cc = new CC();
        }
        control.setLayoutData(cc);
    }

    public Control getControl() {
        return control;
    }

    public CC getData() {
        return cc;
    }

    /**
     * Replaces the constraints with the given constraint string.
     */
    public MigLayoutDataBuilder set(String constraints) {
        cc = ConstraintParser.parseComponentConstraint(ConstraintParser.prepare(constraints));
        control.setLayoutData(cc);
        return this;
    }

    /**
     * Drops all constraints set so far.
     */
    public MigLayoutDataBuilder clear() {
        cc = new CC();
        control.setLayoutData(cc);
        return this;
    }

    /**
     * Space kept around the control, in the same order as gap().
     */
    public MigLayoutDataBuilder margin(String left, String right, String top, String bottom) {
        return gap(left, right, top, bottom);
    }

    /**
     * Grows to fill its cell in each direction given.
     */
    public MigLayoutDataBuilder fill(boolean x, boolean y) {
        if (x) {
            cc.growX();
        }
        if (y) {
            cc.growY();
        }
        return this;
    }

    public MigLayoutDataBuilder growx() {
        cc.growX();
        return this;
    }

    public MigLayoutDataBuilder growy() {
        cc.growY();
        return this;
    }

    public MigLayoutDataBuilder span(int cells) {
        cc.spanX(cells);
        return this;
    }

    public MigLayoutDataBuilder split(int cells) {
        cc.split(cells);
        return this;
    }

    public MigLayoutDataBuilder skip() {
        cc.skip(1);
        return this;
    }

    public MigLayoutDataBuilder wrap() {
        cc.wrap();
        return this;
    }

    public MigLayoutDataBuilder hidemode(int mode) {
        cc.setHideMode(mode);
        return this;
    }

    public MigLayoutDataBuilder size(String width, String height) {
        if (width != null) {
            cc.width(width);
        }
        if (height != null) {
            cc.height(height);
        }
        return this;
    }

    public MigLayoutDataBuilder size(int width, int height) {
        return size(width != SWT.DEFAULT ? width + "!" : null, height != SWT.DEFAULT ? height + "!" : null);
    }

    public MigLayoutDataBuilder gap(String left, String right, String top, String bottom) {
        if (left != null) {
            cc.gapLeft(left);
        }
        if (right != null) {
            cc.gapRight(right);
        }
        if (top != null) {
            cc.gapTop(top);
        }
        if (bottom != null) {
            cc.gapBottom(bottom);
        }
        return this;
    }

    public MigLayoutDataBuilder indent(int x, int y) {
        return gap(x != SWT.DEFAULT ? x + "px" : null, null, y != SWT.DEFAULT ? y + "px" : null, null);
    }

    public MigLayoutDataBuilder indentX(int x) {
        return indent(x, SWT.DEFAULT);
    }

    public MigLayoutDataBuilder indentY(int y) {
        return indent(SWT.DEFAULT, y);
    }

    /**
     * Moves the control right by the inner padding of a read-only text input, so that its text
     * lines up with the text of such inputs above or below it.
     */
    public MigLayoutDataBuilder indentTextInputReadOnly() {
        final Text probe = new Text(control.getParent(), SWT.SINGLE | SWT.READ_ONLY);
        try {
            return indentX(-probe.computeTrim(0, 0, 0, 0).x);
        } finally {
            probe.dispose();
        }
    }

    public MigLayoutDataBuilder align(String x) {
        return align(x, null);
    }

    public MigLayoutDataBuilder align(String x, String y) {
        if (x != null) {
            cc.alignX(x);
        }
        if (y != null) {
            cc.alignY(y);
        }
        return this;
    }

    /**
     * Controls of one size group get the same height.
     */
    public MigLayoutDataBuilder sizeGroupY(Object group) {
        cc.sizeGroupY(String.valueOf(group));
        return this;
    }

    public MigLayoutDataBuilder include(boolean include) {
        ControlGroups.include(control, include);
        return this;
    }

    public MigLayoutDataBuilder visible(boolean visible) {
        control.setVisible(visible);
        return this;
    }
}
