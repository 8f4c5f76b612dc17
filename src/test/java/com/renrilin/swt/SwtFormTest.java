package com.renrilin.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayDaysNotMillis;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.layout.MigLayout;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.swt.layout.VerticalSortLayout;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * Needs an X display (DISPLAY set, e.g. Xvfb) for the widget tests.
 */
public class SwtFormTest {

    private AppComposite app;

    private AppComposite app() {
        app = AppComposite.createApp("Test");
        app.getShell().setSize(400, 300);
        return app;
    }

    @After
    public void tearDown() {
        if (app != null) {
            app.getShell().dispose();
        }
    }

    @Test
    public void createAppLaysOutItsChildWithTheProgramsTexts() {
        // As a component's main finds it: no desktop has set the texts.
        com.renrilin.i18n.Text.setInstance(null);
        final Label next = new Label(app(), SWT.NONE);
        next.setText(app.getString("button.next"));
        app.getShell().layout(true, true);
        assertEquals("Next", next.getText());
        assertTrue(next.getSize().x > 0 && next.getSize().y > 0);
    }

    @Test
    public void daysConvertersRoundTripAndKeepTheMinimum() {
        final DisplayDaysNotMillis millis = new DisplayDaysNotMillis(1L);
        assertEquals(Long.valueOf(7), millis.toDisplay(7L * 86400000L));
        assertEquals(Long.valueOf(7L * 86400000L), millis.toModel(millis.toDisplay(7L * 86400000L)));
        // Part days are cut off, and a day below the minimum shows as the minimum.
        assertEquals(Long.valueOf(1), millis.toDisplay(86400000L + 5000L));
        assertEquals(Long.valueOf(1), millis.toDisplay(60000L));
        assertEquals(Integer.valueOf(2), new DisplayDaysNotMinutes(2).toDisplay(1440));
    }

    @Test
    public void migFormTextIntegerFieldShowsDaysAndRejectsNonDigits() {
        final MigFormBuilder form = new MigFormBuilder(app(), new MigLayout().wrap("2").margins("15").spacing("6"));
        final List<Object> modified = new ArrayList<Object>();
        form.addListeners(new FormEvent.Listener() {
            public void handleEvent(FormEvent.SubmitEvent event) {
            }

            public void handleEvent(FormEvent.ModifyEvent event) {
                modified.add(event.getSource());
            }

            public void handleEvent(FormEvent.CancelEvent event) {
            }
        });
        final Label label = form.createLabel("!Warn after");
        final Text text = form.createTextInput();
        form.layout(text).size("45!", null);
        final ConfigItem<Integer> minutes = new ConfigItem<Integer>(7 * 1440);
        final ConfigFormFieldTextInteger field = new ConfigFormFieldTextInteger(minutes, new DisplayDaysNotMinutes(1), text);

        assertEquals("7", text.getText());
        assertFalse(field.isModified());

        text.setText("3x");
        assertEquals("non-digits are refused", "7", text.getText());
        text.setText("3");
        assertEquals(Integer.valueOf(3 * 1440), field.getValue());
        assertTrue(field.isModified());
        assertTrue(modified.contains(text));

        // A model change does not overwrite the user's edit unless reverting.
        minutes.setValue(10 * 1440);
        field.update(false);
        assertEquals("3", text.getText());
        field.update(true);
        assertEquals("10", text.getText());

        app.layout(true, true);
        assertEquals(45, text.getSize().x);
        assertTrue("label and text share the first row", label.getBounds().x + label.getBounds().width <= text.getBounds().x);
        assertEquals(15, label.getBounds().x);
    }

    @Test
    public void verticalSortLayoutStacksVisibleChildrenByKey() {
        final Composite c = app();
        c.setLayout(new VerticalSortLayout(5, true, 3));
        final Label low = new Label(c, SWT.NONE);
        low.setLayoutData(new VerticalSortData(Integer.valueOf(9)));
        final Label none = new Label(c, SWT.NONE);
        final Label hidden = new Label(c, SWT.NONE);
        hidden.setLayoutData(new VerticalSortData(Integer.valueOf(0)));
        hidden.setVisible(false);
        final Label high = new Label(c, SWT.NONE);
        high.setLayoutData(new VerticalSortData(Integer.valueOf(1)));
        for (Label l : new Label[] { low, none, hidden, high }) {
            l.setText("x");
        }
        c.layout(true);

        assertEquals(3, high.getBounds().y);
        assertEquals(high.getBounds().y + high.getBounds().height + 5, low.getBounds().y);
        assertEquals("children without a key go last", low.getBounds().y + low.getBounds().height + 5, none.getBounds().y);
        assertEquals("stretched to the width inside the margins", c.getClientArea().width - 2 * 3, high.getBounds().width);
    }
}
