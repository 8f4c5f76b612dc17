package com.renrilin.swt.util;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Event listener that hands every event to its target on the UI thread of the given widget. Events
 * that arrive after the widget is disposed are dropped.
 */
public class UIListener extends Listener {

    private final Widget widget;

    public UIListener(Object target, Widget widget) {
        super(target);
        this.widget = widget;
    }

    @Override
    public void handleEvent(final IEvent event) {
        if (widget.isDisposed()) {
            return;
        }
        final Display display = widget.getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            super.handleEvent(event);
            return;
        }
        display.asyncExec(new Runnable() {
            public void run() {
                if (!widget.isDisposed()) {
                    UIListener.super.handleEvent(event);
                }
            }
        });
    }
}
