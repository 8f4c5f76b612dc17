/*
 * Gives an empty body to every callback in the client receiver contract, so a subclass writes only
 * the handlers it needs and inherits no-ops for the rest. The two connection callbacks and the
 * message overloads share no state. No method returns a value or calls another, so callbacks
 * arriving in any order leave the adaptor itself unaffected.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

/**
 * A client receiver that ignores everything the service sends; subclasses override only the
 * callbacks they want. The message proxy hands each message to the overload that best matches its
 * type, so a message without an override here lands in receiveMessage(Message).
 */
public class ClientReceiverAdaptor implements IClientReceiver {

    /**
     * Does nothing, so a subclass that must act when the connection is made overrides this and
     * needs no super call.
     */
    public void connected() {
    }

    /**
     * Also empty, so a subclass that keeps connection state must override both this and connected
     * for that state to stay consistent.
     */
    public void disconnected() {
    }

    /**
     * In plain Java calls, the overload is chosen at compile time from the argument's declared
     * type. A call made with a Message-typed variable therefore reaches this method even when the
     * object is one of the subclasses listed below.
     */
    public void receiveMessage(Message message) {
    }

    /**
     * Typed overloads such as this one never fall back to receiveMessage(Message). A subclass that
     * wants one handler for several types must override each of them, or forward to a shared
     * method itself.
     */
    public void receiveMessage(AccountResponseMessage message) {
    }

    public void receiveMessage(ActionCompletedMessage message) {
    }

    public void receiveMessage(AddRestoreResponseMessage message) {
    }

    public void receiveMessage(AlertListMessage message) {
    }

    public void receiveMessage(BackupCompletedMessage message) {
    }

    /**
     * The backup started, stats, summary, stopped and completed overloads are independent empty
     * methods, so overriding one adds no handling for the others.
     */
    public void receiveMessage(BackupStartedMessage message) {
    }

    public void receiveMessage(BackupStatsMessage message) {
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
    }

    public void receiveMessage(BackupStoppedMessage message) {
    }

    /**
     * Connected, disconnected and unauthorized computer messages likewise each need their own
     * override to be noticed.
     */
    public void receiveMessage(ComputerConnectedMessage message) {
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
    }

    public void receiveMessage(ComputerUnauthorizedMessage message) {
    }

    public void receiveMessage(ComputersMessage message) {
    }

    public void receiveMessage(CopyJobResponseMessage message) {
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
    }

    public void receiveMessage(GetChildrenPathsResultMessage message) {
    }

    public void receiveMessage(GetConfigResponseMessage message) {
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
    }

    public void receiveMessage(LoginResponseMessage message) {
    }

    public void receiveMessage(PingResponseMessage message) {
    }

    public void receiveMessage(RegisterResultMessage message) {
    }

    public void receiveMessage(RemoveFriendResponseMessage message) {
    }

    public void receiveMessage(RestoreJobsResponseMessage message) {
    }

    /**
     * The restore started, stats and stopped callbacks are separate from the restore job and
     * add-restore responses above, and each is a no-op until overridden.
     */
    public void receiveMessage(RestoreStartedMessage message) {
    }

    public void receiveMessage(RestoreStatsMessage message) {
    }

    public void receiveMessage(RestoreStoppedMessage message) {
    }

    public void receiveMessage(SaveDestinationResponseMessage message) {
    }

    public void receiveMessage(SaveFriendResponseMessage message) {
    }

    /**
     * The scan started, stats and stopped callbacks are separate empty methods as well.
     */
    public void receiveMessage(ScanStartedMessage message) {
    }

    public void receiveMessage(ScanStatsMessage message) {
    }

    public void receiveMessage(ScanStoppedMessage message) {
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
    }

    /**
     * Empty like the rest, and separate from disconnected, so this message arriving does not by
     * itself trigger any connection callback in this class.
     */
    public void receiveMessage(ShutdownMessage message) {
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
    }

    public void receiveMessage(StatusResponseMessage message) {
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
    }

    public void receiveMessage(UpdateConfigResponseMessage message) {
    }

    public void receiveMessage(UpdateLicenseMessage message) {
    }

    /**
     * If the receiver contract gains a method, it needs an empty body here as well, because this
     * class is concrete and must implement every one.
     */
    public void receiveMessage(UsersMessage message) {
    }
}
