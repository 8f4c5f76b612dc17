/*
 * Shows the introductory help item in the welcome style, with a localized title and a body that
 * names the application.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class HelpIntroMessage extends MessageItem {

    public HelpIntroMessage(Composite parent, HelpIntroAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateBody() {
        // The application name is read from the text resources on each call and passed as the
        // body's first argument.
        final String app = CPText.getString("application.name");
        return CPText.getString("alert.helpIntro.message", new Object[] { app });
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.helpIntro.title");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WELCOME_STYLE;
    }

}
