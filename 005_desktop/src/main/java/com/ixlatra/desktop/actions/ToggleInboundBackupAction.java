/*
 * Flips the setting that controls listening for inbound backups, working on a copy of the current
 * config. Nothing changes when the setting is locked. When listening is about to be turned off and
 * other computers that are backup sources hold data, the user is warned with a count and a total
 * size and must confirm. The modified copy is then sent to Services.updateConfig.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.MessageBox;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToggleInboundBackupAction extends AbstractAction {

    private static final Logger log = Logger.getLogger(ToggleInboundBackupAction.class.getName());

    @Override
    public void run() {
        ServiceConfig sc = new ServiceConfig();
        // Round-tripping through XML gives a separate ServiceConfig, so edits do not alter the one
        // ConfigModel holds; on any failure the action logs and stops.
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        boolean locked = sc.servicePeer.listenForBackup.isLocked();
        if (!locked) {
            // This holds the current value, so true means the toggle will turn listening off.
            boolean listen = sc.servicePeer.listenForBackup.getValue();
            if (listen) {
                // Warn about to be lost usage if they're already sending backup
                // data to me
                int count = 0;
                long bytes = 0;
                List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
                for (ComputerModel c : computers) {
                    // Only other computers marked as sources count; for example, two sources with
                    // 1 GB and 500 MB manifests give count 2 and bytes equal to their sum.
                    if (!c.isSelf() && c.isSource()) {
                        BackupStatsModel stats = BackupStatsCollection.getInstance().getSourceBackupStats(c.getGuid());
                        long used = stats.getManifestSize();
                        bytes += used;
                        count++;
                    }
                }
                // The warning is skipped when the sources hold no data, so turning listening off
                // goes ahead without a prompt.
                if (bytes > 0 && count > 0) {
                    String usedText = CPFormatter.getFileSizeString(bytes);
                    String title = CPText.getString("warning.message.title");
                    String msg = CPText.getString("Settings.Backup.Inbound.warning.message", new Object[] {
                            count, usedText });
                    CPMessageBox mb = new CPMessageBox(MainWindow.getInstance().getShell());
                    mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
                    mb.open();
                    MessageBox.ButtonId result = mb.getResult();
                    // Any answer other than OK leaves the setting unchanged.
                    if (result != MessageBox.ButtonId.OK) {
                        return;
                    }
                }
            }
            // Stores the inverted value in the copy and sends the whole copy to the service.
            sc.servicePeer.listenForBackup.setValue(!listen);
            Services.getInstance().updateConfig(sc, null);
        }
    }
}
