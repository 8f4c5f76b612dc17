package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.FormLayoutBuilder;

import org.eclipse.swt.widgets.Composite;

/**
 * Form layout with the application's standard margin and spacing.
 */
public class CPFormLayoutBuilder extends FormLayoutBuilder {

    public CPFormLayoutBuilder(Composite composite) {
        super(composite);
        margin(CPLayout.MARGIN);
        spacing(CPLayout.SPACING_STANDARD);
    }
}
