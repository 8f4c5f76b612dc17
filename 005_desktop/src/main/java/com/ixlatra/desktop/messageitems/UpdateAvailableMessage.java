/*
 * Shows an update-available message for an UpdateAvailableAlert. It takes the update URL from the
 * alert and puts it into the localized body. The title is fixed, and the message uses the default
 * style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class UpdateAvailableMessage extends MessageItem {

    public UpdateAvailableMessage(Composite parent, UpdateAvailableAlert alert) {
        super(parent, 64, alert);
    }

    private UpdateAvailableAlert getAlert() {
        // The constructor only accepts an UpdateAvailableAlert, so this cast matches what was
        // passed in.
        return (UpdateAvailableAlert) alert;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.updateAvailable.title");
    }

    @Override
    public String generateBody() {
        // The URL is passed as the message argument, so the body shows where the update can be
        // found.
        String url = getAlert().getUrl();
        return CPText.getString("alert.updateAvailable.message", url);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlatra.desktop.components.MessageItem#getMessageItemStyle()
     */
    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
