/*
 * Shows an error item whose text follows a ComputerModel's disconnect code. The constructor
 * registers the item as an observer of that model. Each handleModelUpdate call rebuilds the body
 * from a key made of the IAlert and class simple names plus the code's name. It shows the item
 * only when the code counts as an error and the alerts list holds neither a patch download nor a
 * patch apply alert, then lays out the parent again.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.SWTUtil;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CpcVersionErrorMessage extends MessageItem implements Serializable, IModelObserver {

    private static final long serialVersionUID = -3625393984251999074L;

    private final AlertsListModel alerts;

    public CpcVersionErrorMessage(Composite parent, ComputerModel cpc, AlertsListModel alerts) {
        // No alert backs this item, so null goes to the base and the body is filled in by model
        // updates.
        super(parent, SWT.NONE, null);
        cpc.addObserver(this);
        this.alerts = alerts;
    }

    @Override
    public String generateBody() {
        return "";
    }

    @Override
    public String generateTitle() {
        // The key is "IAlert.CpcVersionErrorMessage.title", built from class names, so renaming
        // either class changes which resource is looked up.
        final String key = IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName() + ".title";
        final String title = CPText.getString(key);
        return title;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.ERROR_STYLE;
    }

    public void handleModelUpdate(ComputerModel cpc) {
        // For a disconnect code named X the key becomes "IAlert.CpcVersionErrorMessage.X", and the
        // application name is passed to the text as its argument.
        final String key = IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName() + "."
            + cpc.getDisconnectedCode().name();
        final String appName = CPText.getString("application.name");
        final String body = CPText.getString(key, appName);
        setMessageBody(body);

        // The error stays hidden while a patch is downloading or being applied, so it does not
        // show next to the upgrade alerts.
        boolean upgrading = alerts.isAlert(DownloadingPatchAlert.GUID) || alerts.isAlert(ApplyingPatchAlert.GUID);
        boolean error = CPRule.isErrorDisconnectCode(cpc.getDisconnectedCode());
        SWTUtil.setVisible(this, error && !upgrading);
        // Lays out the parent and all its descendants so that showing or hiding this item resizes
        // the list.
        getParent().layout(true, true);
    }

}
