/*
 * Shows an expired-license item in the license style, with a fixed localized title and body and
 * the LicenseExpiredAlert passed to the MessageItem base.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.LicenseExpiredAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class LicenseExpiredMessage extends MessageItem {

    public LicenseExpiredMessage(Composite parent, LicenseExpiredAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.licenseExpired.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.licenseExpired.message");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        // Uses the license style instead of the default one that the patch and help items use.
        return IMessageStyle.LICENSE_STYLE;
    }
}
