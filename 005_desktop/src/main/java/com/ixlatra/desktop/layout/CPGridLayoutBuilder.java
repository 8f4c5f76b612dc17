package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutBuilder;

import org.eclipse.swt.widgets.Composite;

/**
 * Grid layout with the application's standard margin and spacing.
 */
public class CPGridLayoutBuilder extends GridLayoutBuilder {

    public CPGridLayoutBuilder(Composite composite) {
        super(composite);
        margin(CPLayout.MARGIN);
        spacing(CPLayout.SPACING_STANDARD, CPLayout.SPACING_TEXT);
    }
}
