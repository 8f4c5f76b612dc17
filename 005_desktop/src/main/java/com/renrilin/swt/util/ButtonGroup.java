package com.renrilin.swt.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * Buttons that each stand for a value, of which exactly one is selected (radio behaviour, also for
 * buttons that do not share a parent). Selection listeners hear about user selections.
 */
public class ButtonGroup<B extends Button, T> {

    private final Map<B, T> buttons = new LinkedHashMap<B, T>();
    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public void add(final B button, T value) {
        buttons.put(button, value);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Radio buttons also report the one being deselected; only the new choice counts.
                if (!button.getSelection()) {
                    return;
                }
                select(button);
                for (SelectionListener l : new ArrayList<SelectionListener>(listeners)) {
                    l.widgetSelected(e);
                }
            }
        });
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the value of the selected button, or null when none is selected
     */
    public T getSelection() {
        for (Map.Entry<B, T> e : buttons.entrySet()) {
            if (!e.getKey().isDisposed() && e.getKey().getSelection()) {
                return e.getValue();
            }
        }
        return null;
    }

    public void setSelection(T value) {
        for (Map.Entry<B, T> e : buttons.entrySet()) {
            if (e.getValue() == null ? value == null : e.getValue().equals(value)) {
                select(e.getKey());
                return;
            }
        }
    }

    public B getButton(T value) {
        for (Map.Entry<B, T> e : buttons.entrySet()) {
            if (e.getValue() == null ? value == null : e.getValue().equals(value)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        for (B b : buttons.keySet()) {
            if (!b.isDisposed()) {
                b.setEnabled(enabled);
            }
        }
    }

    private void select(B selected) {
        for (B b : buttons.keySet()) {
            if (!b.isDisposed()) {
                b.setSelection(b == selected);
            }
        }
    }
}
