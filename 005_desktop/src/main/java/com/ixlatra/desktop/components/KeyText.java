/*
 * Reads a registration key through four text boxes of up to four characters each, separated by
 * dash labels. Each box takes only letters and digits, turns them to upper case and stops at four
 * characters. A modify event that brings a box to four characters moves focus to the next one, and
 * a 16-character entry arriving in the first box is split across all four. getKey joins the boxes
 * in lower case; setKey fills them from a valid key with auto-advance switched off.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class KeyText extends AppComposite implements FormEvent.Listener {

    /**
     * Width hint passed for each box.
     */
    private final static int WIDTH = 45;

    private final GridFormBuilder form = new CPGridFormBuilder(this);
    /**
     * Seven columns: four boxes and three dash labels.
     */
    private final GridFormBuilder editForm = form.createForm(7);

    private final Text one;
    private final Text two;
    private final Text three;
    private final Text four;

    /**
     * Set false while setKey writes the boxes, so its setText calls do not jump focus from box to
     * box.
     */
    private boolean traverse = true;

    private String key;

    public KeyText(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        form.layout().compact();
        editForm.layout().compact();

        one = createTextInput(editForm);
        one.addVerifyListener(new VerifyListener() {

            public void verifyText(VerifyEvent event) {
                // Only input that arrives with no modifier keys held is checked for a full key.
                if (event.stateMask != SWT.NONE) {
                    return;
                }
                // Separators are stripped first, so "ABCD-EFGH-IJKL-MNOP" becomes 16 characters
                // and is split 4/4/4/4.
                String text = event.text.replaceAll("[^a-zA-Z0-9]*", "");
                if (text.length() == 16) {
                    one.setText(text.substring(0, 4));
                    two.setText(text.substring(4, 8));
                    three.setText(text.substring(8, 12));
                    four.setText(text.substring(12));
                    four.traverse(SWT.TRAVERSE_TAB_NEXT);
                    // Cancels inserting the raw text into the first box, which already holds its
                    // share of the split.
                    event.doit = false;
                }
            }
        });
        editForm.createLabel("!-");
        two = createTextInput(editForm);
        editForm.createLabel("!-");
        three = createTextInput(editForm);
        editForm.createLabel("!-");
        four = createTextInput(editForm);

        editForm.addListeners(this);
    }

    public void addListeners(FormEvent.Listener... listeners) {
        editForm.addListeners(listeners);
    }

    public String getKey() {
        StringBuilder key = new StringBuilder(16);
        key.append(one.getText());
        key.append(two.getText());
        key.append(three.getText());
        key.append(four.getText());
        // Lower-cased, although the filter shows upper case in the boxes.
        return key.toString().toLowerCase();
    }

    public void setKey(String key) {
        this.traverse = false;
        try {
            // An empty key clears all four boxes; a non-empty key that fails validation leaves the
            // current contents as they are.
            if (!LangUtils.hasValue(key)) {
                one.setText("");
                two.setText("");
                three.setText("");
                four.setText("");
            }
            if (!CPValidation.isValidRegistrationKey(key)) {
                return;
            }
            // The fourth box takes everything from index 12 on, so the key's length is left to the
            // validation check above.
            one.setText(key.substring(0, 4));
            two.setText(key.substring(4, 8));
            three.setText(key.substring(8, 12));
            four.setText(key.substring(12));
        } finally {
            // Runs even when validation throws, so auto-advance always comes back on.
            this.traverse = true;
        }
    }

    private Text createTextInput(GridFormBuilder form) {
        Text t = form.createTextInput(WIDTH);
        TextFilter filter = new TextFilter(t);
        filter.setMaxChars(4);
        filter.setFilter("[a-zA-Z0-9]*");
        filter.setToUpper(true);
        return t;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        if (event.getSource() instanceof Text && traverse) {
            Text t = (Text) event.getSource();
            // The last box never advances, so filling it keeps focus in the control.
            if (LangUtils.length(t.getText()) == 4 && t != four) {
                t.traverse(SWT.TRAVERSE_TAB_NEXT);
            }
        }
    }

    public void handleEvent(FormEvent.CancelEvent event) {
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        KeyText t = new KeyText(app);
        t.setKey("aaaabbbbccccdddd");
        final Label l = new Label(app, SWT.NONE);
        l.setText(t.getKey());
        app.getShell().setSize(400, 300);
        app.run();
    }

}
