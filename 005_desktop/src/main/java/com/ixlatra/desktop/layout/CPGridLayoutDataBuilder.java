/*
 * Keeps the application's own grid layout data type; both constructors only pass through to the
 * library builder, one for a given control.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.widgets.Control;

/**
 * Grid layout data for the application's forms.
 */
public class CPGridLayoutDataBuilder extends GridLayoutDataBuilder {

    public CPGridLayoutDataBuilder() {
        super();
    }

    public CPGridLayoutDataBuilder(Control control) {
        super(control);
    }
}
