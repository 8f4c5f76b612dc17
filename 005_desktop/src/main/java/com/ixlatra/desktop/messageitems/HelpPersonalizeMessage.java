/*
 * Shows the personalization help item in the default style. The body is fixed, and the title takes
 * the localized application name as its argument.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class HelpPersonalizeMessage extends MessageItem {

    public HelpPersonalizeMessage(Composite parent, HelpPersonalizeAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.helpPersonalize.message");
    }

    @Override
    public String generateTitle() {
        // The application name comes from the text resources and fills the title's placeholder
        // each time the title is generated.
        final String appName = CPText.getString("application.name");
        return CPText.getString("alert.helpPersonalize.title", appName);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
