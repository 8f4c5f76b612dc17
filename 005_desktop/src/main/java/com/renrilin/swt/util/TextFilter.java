package com.renrilin.swt.util;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Restricts what can be typed or pasted into a Text: a maximum length, a pattern the whole text
 * must match, upper-casing, and whole numbers within a range. An edit that would break a rule is
 * refused as a whole. The minimum number cannot be held while typing (a "1" is on the way to
 * "10"), so it is applied when the field loses focus.
 */
public class TextFilter implements VerifyListener {

    private static final Pattern DIGITS = Pattern.compile("[0-9]*");

    private final Text text;

    private int maxChars = -1;
    private Pattern filter;
    private boolean toUpper;
    private Long minNum;
    private Long maxNum;

    public TextFilter(Text text) {
        this.text = text;
        text.addVerifyListener(this);
        text.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                applyMinimum();
            }
        });
    }

    public TextFilter setMaxChars(int maxChars) {
        this.maxChars = maxChars;
        // The native limit also stops typing past the end; the verify check covers pastes.
        text.setTextLimit(maxChars > 0 ? maxChars : Text.LIMIT);
        return this;
    }

    public TextFilter setFilter(String regex) {
        this.filter = regex != null ? Pattern.compile(regex) : null;
        return this;
    }

    public TextFilter setToUpper(boolean toUpper) {
        this.toUpper = toUpper;
        return this;
    }

    public TextFilter setMinNum(long minNum) {
        this.minNum = minNum;
        return this;
    }

    public TextFilter setMaxNum(long maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public void verifyText(VerifyEvent e) {
        if (toUpper && e.text != null) {
            e.text = e.text.toUpperCase();
        }
        final String current = text.getText();
        final String result = current.substring(0, e.start) + e.text + current.substring(e.end);
        e.doit = isAllowed(result);
    }

    /**
     * @return whether the whole text may stand in the field
     */
    public boolean isAllowed(String value) {
        if (maxChars > 0 && value.length() > maxChars) {
            return false;
        }
        if (filter != null && !filter.matcher(value).matches()) {
            return false;
        }
        if (isNumeric() && value.length() > 0) {
            if (!DIGITS.matcher(value).matches()) {
                return false;
            }
            try {
                final long n = Long.parseLong(value);
                if (maxNum != null && n > maxNum) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }

    private boolean isNumeric() {
        return minNum != null || maxNum != null;
    }

    private void applyMinimum() {
        if (minNum == null || text.isDisposed()) {
            return;
        }
        final String value = text.getText();
        if (value.length() > 0 && Long.parseLong(value) < minNum) {
            text.setText(Long.toString(minNum));
            text.setSelection(text.getCharCount());
        }
    }
}
