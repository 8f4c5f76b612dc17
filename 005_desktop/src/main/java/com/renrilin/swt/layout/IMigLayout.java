package com.renrilin.swt.layout;

import org.eclipse.swt.widgets.Control;

/**
 * The layout-wide constraints of a Mig form, set in chained calls. Sizes are MigLayout unit
 * strings; a null leaves a setting as it is.
 */
public interface IMigLayout {

    /** Takes over all constraints of the other layout. */
    IMigLayout set(IMigLayout other);

    IMigLayout margin(String all);

    IMigLayout margin(String top, String left, String bottom, String right);

    /** One to four space-separated insets: top left bottom right. */
    IMigLayout margins(String margins);

    /** One value for both gaps, or "x y". */
    IMigLayout spacing(String spacing);

    /** No insets and no gaps. */
    IMigLayout compact();

    /** Starts a new row after this many cells. */
    IMigLayout wrap(String count);

    IMigLayout wrap(int count);

    IMigLayout columns(int count);

    IMigLayout hidemode(String mode);

    IMigLayout fill(boolean x, boolean y);

    IMigLayout rows(String rowConstraints);

    IMigLayout rowContraints(String rowConstraints);

    IMigLayout columnContraints(String columnConstraints);

    IMigLayout addGroupControls(Object group, Control... controls);

    IMigLayout setVisible(boolean visible, Object... groupIds);

    IMigLayout setEnabled(Object group, boolean enabled);

    IMigLayout include(boolean include, Object... groupIds);

    /** @return the SWT layout these constraints drive */
    org.eclipse.swt.widgets.Layout getLayout();
}
