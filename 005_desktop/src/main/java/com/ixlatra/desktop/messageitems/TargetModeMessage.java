/*
 * Shows a notice, with no alert behind it, that the application is running in target mode. The
 * title and body are localized strings that each take the localized application name as an
 * argument.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TargetModeMessage extends MessageItem implements Serializable, IModelObserver {

    private static final long serialVersionUID = 1L;    

    public TargetModeMessage(Composite parent) {
        super(parent, SWT.NONE, null);
    }


    @Override
    public String generateTitle() {
    	// The application name is looked up first and then put into the title template. The body
    	// does the same.
    	String appName = CPText.getString("application.name");
        return CPText.getString("alert.targetMode.title", appName);
    }

    @Override
    public String generateBody() {
    	String appName = CPText.getString("application.name");
        return CPText.getString("alert.targetMode.message", appName);
    }


    @Override
    public MessageItemStyle getMessageItemStyle() {
    	return IMessageStyle.DEFAULT_STYLE;
    }


    @Override
    public String getMessageId() {
        // The fully qualified class name serves as the id, so all instances share one id.
        return TargetModeMessage.class.getName();
    }


}
