/*
 * Gives backup code one handle on the app: its code, target backup manager, peer controller, the
 * local and other computers, and where it listens for backups.
 */
package com.ixlatra.common;

import com.ixlatra.common.peer.AbstractPeerController;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.peer.PeerLocation;

/**
 * BackupApp interface.
 *
 */
public interface IBackupApp {

    String getAppCode();

    TargetBackupManager getBackup();

    AbstractPeerController getPeer();

    Computer getMyComputer();

    Computer getComputer(long computerId);

    boolean isListenForBackup();

    PeerLocation getListenLocation();

}
