package com.renrilin.swt.form;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Refuses any typed or pasted text that is not all digits.
 */
class DigitsOnly implements VerifyListener {

    static final DigitsOnly INSTANCE = new DigitsOnly();

    public void verifyText(VerifyEvent e) {
        for (int i = 0; i < e.text.length(); i++) {
            if (!Character.isDigit(e.text.charAt(i))) {
                e.doit = false;
                return;
            }
        }
    }
}
