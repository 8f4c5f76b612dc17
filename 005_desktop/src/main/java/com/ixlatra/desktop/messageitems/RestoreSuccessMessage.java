/*
 * Shows a restore-success notice that has no alert behind it. The body starts empty and is filled
 * in once setLocationLink supplies the restore path.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

public class RestoreSuccessMessage extends MessageItem implements Serializable {
    private static final long serialVersionUID = 1L;    

    public RestoreSuccessMessage(Composite parent) {
        // No alert backs this message, so null is passed as the alert.
        super(parent, 64, null);
    }


    @Override
    public String generateTitle() {
        return CPText.getString("alert.restoreSuccess.title");
    }

    @Override
    public String generateBody() {
        // The body starts empty because the path is not known until setLocationLink is called.
        return "";
    }
    
    public void setLocationLink(String path) {
        // The path is put into the localized message. layout() then runs again so the longer body
        // gets room.
        String body = CPText.getString("alert.restoreSuccess.message", path);    	
        setMessageBody(body);
        layout();
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
    	return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public String getMessageId() {
        // The fully qualified class name serves as the id, so all instances share one id.
        return RestoreSuccessMessage.class.getName();
    }

}
