/*
 * Shows the alert item for a patch download in progress. The title and body are fixed localized
 * strings in the default style, and the DownloadingPatchAlert goes to the MessageItem base.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class DownloadingPatchMessage extends MessageItem {

    public DownloadingPatchMessage(Composite parent, DownloadingPatchAlert alert) {
        super(parent, 64, alert);
    }

    /**
     * Casts the base's alert field back to the type that this constructor accepts.
     */
    private DownloadingPatchAlert getAlert() {
        return (DownloadingPatchAlert) alert;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.downloadingPatch.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.downloadingPatch.message");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
