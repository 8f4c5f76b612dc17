package com.renrilin.swt.util;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;

/**
 * One listener for every kind of change a form control reports: text modification and selection
 * both end in handleModify.
 */
public interface ControlChangeListener extends ModifyListener, SelectionListener {

    void handleModify(TypedEvent e);
}
