/*
 * Holds each MigLayout setting in its own field and, after every constraint change, rebuilds three
 * strings through apply(): the layout, column and row constraints, which it sets on one wrapped
 * SWT MigLayout. getLayoutConstraints joins insets, gap, wrap, hidemode, fill and the extra string
 * in that fixed order, separated by commas. axis() brackets bare column and row constraints. The
 * group methods only pass their work to ControlGroups and do not call apply(), because they act on
 * controls rather than on constraints.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.widgets.Control;

/**
 * MigLayout constraints kept as separate settings and handed to a MigLayout for SWT
 * (net.miginfocom.swt.MigLayout) after every change, so one setting can be changed without
 * rewriting the whole constraint string.
 */
public class MigLayout implements IMigLayout {

    /**
     * The same wrapped layout stays in place for the object's lifetime; setters reconfigure it
     * rather than replacing it, so a composite holding it sees every change.
     */
    private final net.miginfocom.swt.MigLayout layout = new net.miginfocom.swt.MigLayout();
    private final ControlGroups groups = new ControlGroups();

    /** top, left, bottom, right; null is MigLayout's default */
    private final String[] insets = new String[4];
    /**
     * Null means unset. A gap segment is written once either axis is set, with an unset axis
     * written as "n".
     */
    private String gapX;
    private String gapY;
    private String wrap;
    private String hidemode;
    private boolean fillX;
    private boolean fillY;
    /**
     * These are never null, because axis() calls trim on them; the constructor, rows() and
     * columnContraints() turn null into "".
     */
    private String rows = "";
    private String columns = "";

    public MigLayout() {
        // Applying at once gives the wrapped layout valid constraints even if no setter is ever
        // called.
        apply();
    }

    public MigLayout(String layoutConstraints, String columnConstraints, String rowConstraints) {
        this();
        this.columns = columnConstraints != null ? columnConstraints : "";
        this.rows = rowConstraints != null ? rowConstraints : "";
        apply();
        // A blank layout string is ignored. Otherwise it is kept in extra, which
        // getLayoutConstraints places after all the separate settings.
        if (layoutConstraints != null && layoutConstraints.trim().length() > 0) {
            extra = layoutConstraints;
            apply();
        }
    }

    /** Constraints given as a string, kept after the separate settings. */
    private String extra;

    public net.miginfocom.swt.MigLayout getLayout() {
        return layout;
    }

    /**
     * @return the layout constraint string handed to MigLayout
     */
    public String getLayoutConstraints() {
        final StringBuilder b = new StringBuilder();
        // Insets are written only if at least one side is set, with unset sides as "n". Example:
        // only the left side set to "10" gives "insets n 10 n n".
        if (insets[0] != null || insets[1] != null || insets[2] != null || insets[3] != null) {
            b.append("insets");
            for (String i : insets) {
                b.append(' ').append(i != null ? i : "n");
            }
        }
        if (gapX != null || gapY != null) {
            append(b, "gap " + (gapX != null ? gapX : "n") + " " + (gapY != null ? gapY : "n"));
        }
        if (wrap != null) {
            append(b, "wrap " + wrap);
        }
        if (hidemode != null) {
            append(b, "hidemode " + hidemode);
        }
        // Both flags give "fill"; only one gives "fillx" or "filly".
        if (fillX && fillY) {
            append(b, "fill");
        } else if (fillX) {
            append(b, "fillx");
        } else if (fillY) {
            append(b, "filly");
        }
        // Example: compact() followed by wrap(2) produces "insets 0 0 0 0, gap 0 0, wrap 2".
        if (extra != null) {
            append(b, extra);
        }
        return b.toString();
    }

    public String getRowConstraints() {
        return rows;
    }

    public String getColumnConstraints() {
        return columns;
    }

    /**
     * A bare constraint such as "sizegroup" applies to every row or column: MigLayout repeats the
     * last bracketed constraint, so it is bracketed.
     */
    private static String axis(String constraints) {
        final String c = constraints.trim();
        // Example: "sizegroup" becomes "[sizegroup]", while "[]10[]" and "" pass through
        // unchanged.
        return c.length() > 0 && c.indexOf('[') < 0 ? "[" + c + "]" : c;
    }

    private static void append(StringBuilder b, String constraint) {
        if (b.length() > 0) {
            b.append(", ");
        }
        b.append(constraint);
    }

    private MigLayout apply() {
        // All three strings are set on every change, so none of them goes stale.
        layout.setLayoutConstraints(getLayoutConstraints());
        layout.setColumnConstraints(axis(columns));
        layout.setRowConstraints(axis(rows));
        return this;
    }

    public MigLayout set(IMigLayout other) {
        // The other layout must be a MigLayout, otherwise the cast throws ClassCastException. The
        // insets are copied element by element, so the two objects do not share one array. Control
        // groups are not copied.
        final MigLayout o = (MigLayout) other;
        System.arraycopy(o.insets, 0, insets, 0, insets.length);
        gapX = o.gapX;
        gapY = o.gapY;
        wrap = o.wrap;
        hidemode = o.hidemode;
        fillX = o.fillX;
        fillY = o.fillY;
        rows = o.rows;
        columns = o.columns;
        extra = o.extra;
        return apply();
    }

    public MigLayout margin(String all) {
        return margin(all, all, all, all);
    }

    public MigLayout margin(String top, String left, String bottom, String right) {
        final String[] values = { top, left, bottom, right };
        for (int i = 0; i < values.length; i++) {
            // A null argument leaves that side's inset unchanged.
            if (values[i] != null) {
                insets[i] = values[i];
            }
        }
        return apply();
    }

    public MigLayout margins(String margins) {
        // Example: "5 10" sets top to 5, then left, bottom and right to 10, because the last value
        // repeats. A single value goes to margin(String), which sets all four sides.
        final String[] v = margins.trim().split("\\s+");
        if (v.length == 1) {
            return margin(v[0]);
        }
        for (int i = 0; i < insets.length; i++) {
            insets[i] = i < v.length ? v[i] : v[v.length - 1];
        }
        return apply();
    }

    public MigLayout spacing(String spacing) {
        final String[] v = spacing.trim().split("\\s+");
        // Example: "5" sets both gaps to 5, while "5 10" sets x to 5 and y to 10. Tokens after the
        // second are ignored.
        gapX = v[0];
        gapY = v.length > 1 ? v[1] : v[0];
        return apply();
    }

    public MigLayout compact() {
        for (int i = 0; i < insets.length; i++) {
            insets[i] = "0";
        }
        gapX = "0";
        gapY = "0";
        return apply();
    }

    public MigLayout wrap(String count) {
        wrap = count;
        return apply();
    }

    public MigLayout wrap(int count) {
        return wrap(Integer.toString(count));
    }

    public MigLayout columns(int count) {
        // Here the column count is the wrap count: with 3, a new row starts after every three
        // cells.
        return wrap(count);
    }

    public MigLayout hidemode(String mode) {
        hidemode = mode;
        return apply();
    }

    public MigLayout fill(boolean x, boolean y) {
        fillX = x;
        fillY = y;
        return apply();
    }

    public MigLayout rows(String rowConstraints) {
        rows = rowConstraints != null ? rowConstraints : "";
        return apply();
    }

    public MigLayout rowContraints(String rowConstraints) {
        return rows(rowConstraints);
    }

    public MigLayout columnContraints(String columnConstraints) {
        columns = columnConstraints != null ? columnConstraints : "";
        return apply();
    }

    public MigLayout addGroupControls(Object group, Control... controls) {
        groups.add(group, controls);
        return this;
    }

    public MigLayout setVisible(boolean visible, Object... groupIds) {
        groups.setVisible(visible, groupIds);
        return this;
    }

    public MigLayout setEnabled(Object group, boolean enabled) {
        groups.setEnabled(group, enabled);
        return this;
    }

    public MigLayout include(boolean include, Object... groupIds) {
        groups.include(include, groupIds);
        return this;
    }
}
