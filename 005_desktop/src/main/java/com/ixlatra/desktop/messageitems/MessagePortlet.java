package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A fixed notice inside a panel, with a title and a message given by the panel.
 */
public class MessagePortlet extends MessageItem {

    private final String title;
    private final String message;

    public MessagePortlet(Composite parent, String title, String message) {
        super(parent, SWT.NONE, null);
        this.title = title;
        this.message = message;
    }

    @Override
    public String generateTitle() {
        return title;
    }

    @Override
    public String generateBody() {
        return message;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
