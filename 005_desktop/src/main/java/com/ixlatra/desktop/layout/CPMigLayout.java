/*
 * Extends MigLayout with the app's default constraints, exposing the CPLayout pixel values as
 * strings for Mig constraint text. Its constructor sets equal margins, text spacing, two wrapped
 * columns and row size groups; the static factories start from it and override margins or clear
 * the column and row constraints.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.MigLayout;

public class CPMigLayout extends MigLayout {

    public static final String MARGIN = "15";
    /**
     * Int values become strings by concatenation, so a Macintosh value of 5 becomes "5".
     */
    public static final String MARGIN_TOP_TABS = CPLayout.MARGIN_TOP_TABS + "";
    public static final String SPACING_LABELS = "15";
    public static final String SPACING_TEXT = CPLayout.SPACING_TEXT + "";
    public static final String SPACING_BUTTONS = CPLayout.SPACING_BUTTONS + "";

    public static final String SPACING_SMALL = "2";
    public static final String SPACING_STANDARD = "8";

    // MigLayout uses ! to make the constraint fixed
    public static final String TEXT_WIDTH_3DIGIT = "45!";

    /**
     * Twice the text spacing: "12" with a spacing of 6, "4" with a spacing of 2.
     */
    public static final String SPACING_DOUBLE_WIDE = (CPLayout.SPACING_TEXT * 2) + "";

    public static MigLayout createForm() {
        return new CPMigLayout();
    }

    public static MigLayout createFormInTabs() {
        // Top margin first, then three standard margins: "15 15 15 15" normally, "5 15 15 15" on
        // Macintosh.
        return new CPMigLayout().margins("" + MARGIN_TOP_TABS + " " + MARGIN + " " + MARGIN + " " + MARGIN);
    }

    public static MigLayout createFreeForm() {
        // Empty strings replace the constructor's column and row constraints.
        return new CPMigLayout().columnContraints("").rowContraints("");
    }

    public CPMigLayout() {
        super();
        // %1$d reuses the first argument four times, giving "15 15 15 15".
        final String margins = String.format("%1$d %1$d %1$d %1$d", CPLayout.MARGIN);
        margins(margins);
        spacing(CPLayout.SPACING_TEXT + "");
        // Wraps after two components, matching the two columns defined below.
        wrap("2");
        hidemode("3");
        rowContraints("sizegroup");
        columnContraints("[shp 50][shp 100]");
    }
}
