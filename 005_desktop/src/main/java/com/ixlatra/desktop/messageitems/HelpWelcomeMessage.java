/*
 * Shows the welcome help item in the welcome style, with a variant chosen by the channelPartner
 * flag. Both keys get an extra ".channelPartner" segment when the flag is set. The body is given
 * the start-backup button label, the computer's display name from the SocialNetworkModel
 * singleton, and the backup portlet's change-button label.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.backup.BackupFilesPortlet;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

public class HelpWelcomeMessage extends MessageItem {

    private final boolean channelPartner;

    public HelpWelcomeMessage(Composite parent, HelpWelcomeAlert alert, boolean channelPartner) {
        super(parent, 64, alert);
        this.channelPartner = channelPartner;
    }

    @Override
    public String generateBody() {
        final String startBackupButtonName = CPText.getString("button.startBackup");
        // Reads the display name from the singleton model on each call, so the body reflects
        // whatever computer the model holds at that time.
        final String cpc = SocialNetworkModel.getInstance().getCpc().getDisplayName();
        final String changeButtonText = CPText.getString(BackupFilesPortlet.ID + ".changeButton");

        // With channelPartner true the key is "alert.helpWelcome.channelPartner.message", and with
        // false it is "alert.helpWelcome.message". Both resources must exist.
        final String name = MessageFormat.format("alert.helpWelcome{0}.message", channelPartner ? ".channelPartner" : "");
        return CPText.getString(name, new Object[] { startBackupButtonName, cpc, changeButtonText });
    }

    @Override
    public String generateTitle() {
        // The title follows the same variant rule and is given the application name.
        final String name = MessageFormat.format("alert.helpWelcome{0}.title", channelPartner ? ".channelPartner" : "");
        final String appName = CPText.getString("application.name");
        return CPText.getString(name, new Object[] { appName });
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WELCOME_STYLE;
    }

}
