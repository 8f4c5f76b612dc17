/*
 * Binds a user's offered storage, kept in the model as bytes, to a text field of whole gigabytes
 * plus a pair of buttons. The automatic choice is stored as -1, and the other choice enables the
 * text field. setValueInControl converts bytes to gigabytes and picks the button, and
 * getValueFromControl reverses this, so the button group and the text control together carry the
 * field's value.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.form.ModelFormFieldTextLong;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class QuotaField extends ModelFormFieldTextLong<UserModel> {

    private enum SpaceOfferedButton {
        AUTOMATIC, OTHER;
    }

    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();

    public QuotaField(final Text control, final Button automatic, final Button other) {
        this(control, automatic, other, null);
    }

    public QuotaField(final Text control, final Button automatic, final Button other, final UserModel model) {
        super(model, control);

        spaceOfferedButtonGroup.add(automatic, SpaceOfferedButton.AUTOMATIC);
        spaceOfferedButtonGroup.add(other, SpaceOfferedButton.OTHER);

        // Choosing OTHER enables the text and focuses it with its contents selected, so typing
        // replaces them; choosing AUTOMATIC disables it.
        spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final boolean otherSelected = spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER;
                ((Text) getControl()).setEnabled(otherSelected);
                if (otherSelected) {
                    ((Text) getControl()).selectAll();
                    ((Text) getControl()).setFocus();
                }
            }
        });

        // Starts in the automatic state, with the text cleared and disabled until a model value is
        // loaded.
        setValueInControl(-1L);
    }

    @Override
    protected Long getValueFromModel(final UserModel lModel) {
        return lModel.getOfferedBytes();
    }

    @Override
    protected void setValueInControl(final Long lValue) {
        final Text lControl = (Text) getControl();

        // bytes per gigabyte
        final long allowedGigaBytes = lValue / 1073741824L;

        // Integer division truncates. For example, 5368709120 bytes gives 5, which selects OTHER
        // with text "5"; anything under one gigabyte, including -1, gives 0 and selects AUTOMATIC.
        if (allowedGigaBytes > 0) {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
            lControl.setText(allowedGigaBytes + "");
        } else {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
            lControl.setText("");
        }
        lControl.setEnabled(allowedGigaBytes > 0);
    }

    @Override
    public Long getValueFromControl() {
        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            // Returns -1 for automatic, for blank text and for text that is not a whole number.
            // Text "3" gives 3 × 1073741824 = 3221225472 bytes.
            return -1L;
        } else {
            long offeredBytes = -1L;
            final String offerGigaBytesValue = ((Text) getControl()).getText();
            if (LangUtils.hasValue(offerGigaBytesValue)) {
                try {
                    offeredBytes = Long.parseLong(offerGigaBytesValue) * 1073741824L;
                } catch (final NumberFormatException e) {
                    return -1L; // they entered something besides a number - don't let them save it
                }
            }
            return offeredBytes;
        }
    }
}
