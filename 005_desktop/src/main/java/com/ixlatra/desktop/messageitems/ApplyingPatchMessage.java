/*
 * Shows the alert item for a patch that is being applied. It has a fixed localized title and body,
 * uses the default message style, and hands the ApplyingPatchAlert to the MessageItem base.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

public class ApplyingPatchMessage extends MessageItem {

    public ApplyingPatchMessage(Composite parent, ApplyingPatchAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.applyingPatch.title");
    }

    @Override
    public String generateBody() {
        // The text goes through MessageFormat with no arguments, which still applies its quoting
        // rules, so doubled apostrophes in the resource collapse to one.
        return MessageFormat.format(CPText.getString("alert.applyingPatch.message"), new Object[] {});
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
