/*
 * Runs as a periodic system check. Each run compares the backup status computed by the controller
 * with the status stored in config. On a change, it swaps the warning and severe alerts, saves
 * config and model, and pushes fresh stats to the UI. Every run then calls sendEmail, which
 * forwards the current alert to CPC at most once per status change and no more often than the
 * warning or severe interval. A ReentrantLock taken with tryLock keeps overlapping runs from both
 * doing work. The backupStatusSent flag in config links the two steps: a status change clears it
 * and a successful send sets it.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.MessageFormat;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Continually checks the backup status in order to send an alert email if the status changes to Warning or Severe.
 */
public class BackupStatusCheck implements ISystemCheck {

	private static final Logger log = Logger.getLogger(BackupStatusCheck.class.getName());

	private final BackupController backup;
	private final LorbeTecService app;
	private final long delay;
	private final transient ReentrantLock lock = new ReentrantLock();

	public BackupStatusCheck(BackupController backupController, LorbeTecService app) {
		this.backup = backupController;
		this.app = app;

		int warning = this.app.getConfig().serviceBackup.minutesUntilWarning.getValue();
		// Runs four times per warning interval: a 60-minute warning setting gives 60 * 60000 / 4 =
		// 900000 ms, i.e. every 15 minutes; the long literal keeps the multiplication out of int
		// range limits.
		this.delay = warning * 60000L / 4;
		log.log(Level.CONFIG, "{0} every {1}", new Object[] {BackupStatusCheck.class.getSimpleName(), Time.getElapsedTimeString(this.delay)});
	}

	@Override
	synchronized public long getDelay() {
	    return delay;
	}

	@Override
	public boolean performCheck() {
		// tryLock does not wait: if another thread is mid-check, this run is skipped and still
		// returns true, as every path here does.
		boolean locked = lock.tryLock();
        if (!locked) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("BackupStatusCheck, SKIP - already locked");
            }
            return true;
        }
		try {
			ServiceModel sm = app.getModel();
			ServiceBackupConfig config = app.getConfig().serviceBackup;
			CPRule.BackupStatus configStatus = config.backupStatus.get();
			CPRule.BackupStatus currentStatus = backup.determineCurrentBackupStatus();
			if (log.isLoggable(Level.FINER)) {
				log.finer(MessageFormat.format("{0} (current={1}, config={2})", getClass().getSimpleName(), currentStatus, configStatus));
			}
			long lastBackupTime = backup.getLastBackupTimestamp();

			// If the current status is different from the config, replace the status alerts
			// and notify the UI.
			if (currentStatus != configStatus) {
				// Both status alerts are removed before at most one is added back, so the model
				// never holds both, and a SAFE status ends with neither.
				AlertModel alerts = sm.getAlerts();
                alerts.remove(BackupWarningAlert.GUID);
                alerts.remove(BackupSevereAlert.GUID);

				// Storing the new status keeps this branch from running again for the same status,
				// and clearing backupStatusSent lets sendEmail send one message for it.
				config.backupStatus.set(currentStatus);
				config.backupStatusSent.setValue(false);

				Object newAlert = null;
				if (currentStatus.equals(CPRule.BackupStatus.WARNING)) {
					newAlert = new BackupWarningAlert(lastBackupTime);
				} else if (currentStatus.equals(CPRule.BackupStatus.SEVERE)) {
					newAlert = new BackupSevereAlert(lastBackupTime);
				}

				if (newAlert != null) {
					alerts.addReplace((IAlert) newAlert);
				}
				// Config and model are saved before observers and the UI are told about the
				// changed alerts and stats.
				app.saveConfig();
				sm.save();
				alerts.notifyObservers();
				backup.getApp().getUI().sendBackupStatsSummary();
				app.getUI().sendAllBackupStats();
				log.info("BackupStatusCheck changed to " + currentStatus);
			}

			// Send an email if one hasn't been sent already
			sendEmail(currentStatus);
		} finally {
            lock.unlock();
        }
		return true;
	}

	private void sendEmail(CPRule.BackupStatus currentStatus) {
		ServiceModel sm = app.getModel();
		boolean warning = CPRule.BackupStatus.WARNING.equals(currentStatus);
		// SAFE never sends; the guards below also skip when a message was already sent, while a
		// scan runs, or when the last email for this level is too recent.
		if (currentStatus.equals(CPRule.BackupStatus.SAFE)) {
			log.finer("BackupStatusCheck email, SKIP - status is SAFE.");
			return;
		}

		ServiceBackupConfig config = app.getConfig().serviceBackup;
		if (config.backupStatusSent.getValue()) {
			log.finer("BackupStatusCheck email, SKIP - already sent.");
			return;
		}
		
		// Skip sending the email if a scan is in progress.
        if (backup.getBackupPathsManager().isScanInProgress()) {
            log.finer("BackupStatusCheck email, SKIP - scanning.");
            return;
        }
		
		long lastWarning = sm.getAppState().getLastWarningAlertTime();
		long lastSevere = sm.getAppState().getLastSevereAlertTime();
		long lastSentTime = warning ? lastWarning : lastSevere;

		// Skip if we have sent an email recently
		int warningInterval = app.getConfig().serviceBackup.minutesUntilWarning.getValue();
		int severeInterval = app.getConfig().serviceBackup.minutesUntilSevere.getValue();
		int interval = warning ? warningInterval : severeInterval; // minutes
		long lastSentDiff = Time.getNowInMillis() - lastSentTime; // milliseconds
		// Age of the last email for this level in whole minutes, truncated: with a 60-minute
		// warning interval and a warning sent 59.9 minutes ago, 59 < 60 so sending is skipped; a
		// stored time of 0 counts as very old.
		int lastSentDiffInMinutes = (int) (lastSentDiff / 60000L); // minutes
		if (lastSentDiffInMinutes < interval) {
			log.warning("BackupStatusCheck email, SKIP - already sent an email recently. lastSentTime=" + Time.getTimeString(lastSentTime));
			return;
		}

		// The severe alert is chosen when both exist, though a status change leaves only one in
		// the model.
		IAlert alert = sm.getAlerts().get(BackupSevereAlert.GUID);
		if (alert == null) {
			alert = sm.getAlerts().get(BackupWarningAlert.GUID);
		}
		if (alert != null) {
			log.info("BackupStatusCheck email, SENDING alert to CPC - " + alert);
			boolean sent = app.getPeer().sendCPCAlert(alert);
			// The flag follows the send result, so a failed send leaves it false and a later run
			// tries again once the other guards pass.
			config.backupStatusSent.setValue(sent);
			// Add the alert to the historical last email sent times.
			if (sent) {
				if (warning) {
					sm.getAppState().setLastWarningAlertTime(Time.getNowInMillis());
				} else {
					sm.getAppState().setLastSevereAlertTime(Time.getNowInMillis());
				}
				app.getModel().save();
			}
		} else {
			log.warning("BackupStatusCheck email, SKIP - no alert found but status is " + currentStatus);
			// With no alert to send, the stored status becomes SAFE; if the computed status is
			// still not SAFE, the next run sees a difference, rebuilds the alert and clears the
			// sent flag.
			config.backupStatus.set(CPRule.BackupStatus.SAFE);
		}
		app.saveConfig();
	}
}
