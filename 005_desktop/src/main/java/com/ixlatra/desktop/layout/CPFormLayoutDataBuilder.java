package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.FormLayoutDataBuilder;

/**
 * Form layout data template for the application's forms: controls placed after or below another
 * keep the standard spacing from it.
 */
public class CPFormLayoutDataBuilder extends FormLayoutDataBuilder {

    public CPFormLayoutDataBuilder() {
        super();
        spacing(CPLayout.SPACING_STANDARD, CPLayout.SPACING_TEXT);
    }
}
