/*
 * Shows a custom alert as a message item, reading the title and body straight from the alert and
 * drawing them in the default style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A message whose title and body come with the alert as plain text.
 */
public class CustomMessage extends MessageItem {

    public CustomMessage(Composite parent, CustomAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    /**
     * The constructor takes a CustomAlert, so the item's alert is one.
     */
    private CustomAlert getCustomAlert() {
        return (CustomAlert) alert;
    }

    @Override
    public String generateTitle() {
        return getCustomAlert().getTitle();
    }

    @Override
    public String generateBody() {
        return getCustomAlert().getMessage();
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
