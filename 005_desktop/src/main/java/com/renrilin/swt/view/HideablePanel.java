package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel of which one at a time fills the window's detail area. A panel may refuse to be hidden,
 * and a dynamic one is created for one showing and disposed when hidden.
 */
public abstract class HideablePanel extends AppComposite {

    private boolean dynamic = false;

    public HideablePanel(Composite parent) {
        this(parent, null);
    }

    public HideablePanel(Composite parent, String id) {
        super(parent, id, SWT.NONE);
    }

    /**
     * Called before another panel is shown in its place.
     *
     * @return false to stay shown
     */
    public boolean hide() {
        return true;
    }

    /**
     * Called when the panel is shown, with the event that asked for it (may be null).
     */
    public void onShow(IEvent event) {
    }

    public void addListener(IListener l) {
        addListener(l, new Class<?>[0]);
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }
}
