/*
 * Shows a fixed, localized system-error message in the error style for a SystemErrorAlert. No data
 * from the alert is used in the text.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class SystemErrorMessage extends MessageItem {

    public SystemErrorMessage(Composite parent, SystemErrorAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.systemError.title");
    }

    @Override
    public String generateBody() {
        // The body uses the global system-error string, not a key specific to this alert.
        return CPText.getString("error.global.system");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.ERROR_STYLE;
    }

}
