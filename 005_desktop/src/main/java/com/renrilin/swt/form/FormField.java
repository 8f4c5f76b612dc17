package com.renrilin.swt.form;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Binds one or more controls to a value of a model. update() loads the model value into the
 * controls; getValue() reads the controls. A field is modified while its controls show another
 * value than the model holds, and locked (its controls disabled) while the model may not be
 * changed. Without a model the controls are left alone and the field is never modified.
 */
public abstract class FormField<C extends Control, V> {

    private final C[] controls;

    /** What the controls read right after the last load; tells whether the user edited since. */
    private V loaded;

    @SafeVarargs
    protected FormField(C... controls) {
        this.controls = controls;
    }

    protected abstract V getValueFromControl();

    protected abstract void setValueInControl(V value);

    /**
     * @return whether a model is bound
     */
    protected abstract boolean hasModel();

    /**
     * @return the model's current value (only asked while a model is bound)
     */
    protected abstract V getModelValue();

    public abstract boolean isLocked();

    /**
     * The model value as the controls would give it back, for values the controls cannot show
     * exactly (e.g. minutes shown as whole days).
     */
    protected V normalize(V modelValue) {
        return modelValue;
    }

    public C getControl() {
        return controls[0];
    }

    public C[] getControls() {
        return controls;
    }

    public V getValue() {
        return getValueFromControl();
    }

    public void setValue(V value) {
        setValueInControl(value);
    }

    public boolean isModified() {
        if (!hasModel()) {
            return false;
        }
        return !equal(getValueFromControl(), normalize(getModelValue()));
    }

    /**
     * Loads the model value. With revert false a value the user has edited since the last load
     * is kept.
     */
    public void update(boolean revert) {
        if (!hasModel()) {
            return;
        }
        if (revert || equal(getValueFromControl(), loaded)) {
            setValueInControl(getModelValue());
            loaded = getValueFromControl();
        }
        final boolean enabled = !isLocked();
        for (C c : controls) {
            if (c != null && !c.isDisposed()) {
                c.setEnabled(enabled);
            }
        }
    }

    /**
     * Adds the listener to every control that reports selections.
     */
    public void addSelectionListener(SelectionListener l) {
        for (C c : controls) {
            if (c instanceof Button) {
                ((Button) c).addSelectionListener(l);
            } else if (c instanceof Combo) {
                ((Combo) c).addSelectionListener(l);
            } else if (c instanceof DateTime) {
                ((DateTime) c).addSelectionListener(l);
            } else if (c instanceof Spinner) {
                ((Spinner) c).addSelectionListener(l);
            }
        }
    }

    /**
     * Adds the listener to every control that reports modifications.
     */
    public void addModifyListener(ModifyListener l) {
        for (C c : controls) {
            if (c instanceof Text) {
                ((Text) c).addModifyListener(l);
            } else if (c instanceof Combo) {
                ((Combo) c).addModifyListener(l);
            } else if (c instanceof Spinner) {
                ((Spinner) c).addModifyListener(l);
            }
        }
    }

    protected static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return the whole number in the text, or null when it is blank or not a number
     */
    protected static Long parseLong(Text text) {
        final String value = text.getText().trim();
        if (value.length() == 0) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
