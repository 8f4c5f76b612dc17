package com.renrilin.swt.util;

import com.renrilin.swt.component.CustomText;

import java.util.Calendar;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Small helpers for SWT controls that tolerate disposed controls and avoid needless redraws.
 */
public class SWTUtil {

    private static final String ELLIPSIS = "...";

    /**
     * Which end of a text gives way when it is too wide: RIGHT keeps the start, LEFT keeps the end,
     * MIDDLE keeps both ends.
     */
    public enum TextTrim {
        LEFT, MIDDLE, RIGHT, NONE
    }

    private SWTUtil() {
    }

    public static String getText(Text text) {
        if (text == null || text.isDisposed()) {
            return "";
        }
        return text.getText().trim();
    }

    public static int getInt(Text text) {
        return getInt(text, 0);
    }

    /**
     * @return the number in the text, or defaultValue when it is blank or not a whole number
     */
    public static int getInt(Text text, int defaultValue) {
        final String value = getText(text);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sets the text of a label, link, button or text field; an unchanged text is left alone so the
     * control is not redrawn. A null text shows as empty.
     *
     * @return whether the text changed
     */
    public static boolean setText(Control control, String value) {
        if (control == null || control.isDisposed()) {
            return false;
        }
        final String text = value != null ? value : "";
        final String old;
        if (control instanceof Label) {
            old = ((Label) control).getText();
            if (!text.equals(old)) {
                ((Label) control).setText(text);
            }
        } else if (control instanceof Link) {
            old = ((Link) control).getText();
            if (!text.equals(old)) {
                ((Link) control).setText(text);
            }
        } else if (control instanceof Text) {
            old = ((Text) control).getText();
            if (!text.equals(old)) {
                ((Text) control).setText(text);
            }
        } else if (control instanceof CustomText) {
            old = null;
            ((CustomText) control).setText(text);
        } else if (control instanceof Button) {
            old = ((Button) control).getText();
            if (!text.equals(old)) {
                ((Button) control).setText(text);
            }
        } else {
            throw new IllegalArgumentException("No text on " + control.getClass().getName());
        }
        return !text.equals(old);
    }

    /**
     * Shows the number as the control's text.
     */
    public static boolean setText(Control control, int value) {
        return setText(control, String.valueOf(value));
    }

    /**
     * Shows or hides a control. In a grid layout a hidden control also gives up its cell.
     */
    public static void setVisible(Control control, boolean visible) {
        if (control == null || control.isDisposed()) {
            return;
        }
        final Object data = control.getLayoutData();
        if (data instanceof GridData) {
            ((GridData) data).exclude = !visible;
        }
        if (control.getVisible() != visible) {
            control.setVisible(visible);
        }
    }

    public static void setDateTime(DateTime dateTime, Calendar c) {
        dateTime.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dateTime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * Wraps text in a link tag, for a Link control.
     */
    public static String link(String text) {
        return "<a>" + (text != null ? text : "") + "</a>";
    }

    /**
     * Removes the link tags from text, keeping what they enclose.
     */
    public static String unlink(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(?i)</?a(\\s[^>]*)?>", "");
    }

    /**
     * Shortens text with "..." so that it fits widthInPixels in the control's font.
     */
    public static String trim(Control control, String text, int widthInPixels, TextTrim trim) {
        if (text == null || trim == TextTrim.NONE) {
            return text;
        }
        final GC gc = new GC(control);
        try {
            gc.setFont(control.getFont());
            if (gc.textExtent(text).x <= widthInPixels) {
                return text;
            }
            String shorter = text;
            int keep = text.length();
            while (keep > 0) {
                keep--;
                shorter = cut(text, keep, trim);
                if (gc.textExtent(shorter).x <= widthInPixels) {
                    return shorter;
                }
            }
            return shorter;
        } finally {
            gc.dispose();
        }
    }

    private static String cut(String text, int keep, TextTrim trim) {
        switch (trim) {
        case LEFT:
            return ELLIPSIS + text.substring(text.length() - keep);
        case MIDDLE:
            final int head = (keep + 1) / 2;
            final int tail = keep - head;
            return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - tail);
        default:
            return text.substring(0, keep) + ELLIPSIS;
        }
    }
}
