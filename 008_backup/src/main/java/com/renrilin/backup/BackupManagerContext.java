/*
 * Bundles the five collaborators a backup manager is built from into one holder, so they travel as
 * a single constructor argument. The constructor stores each reference as given, with no null
 * checks or copies, and each getter returns the same reference it stored.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

/**
 * What a backup manager is built from: its message provider, this computer's identity, the backup
 * config, the archive maintenance manager and the volume watcher.
 */
public class BackupManagerContext {
	/**
	 * All fields are final and set once in the constructor, so the references a context hands out
	 * never change after it is built.
	 */
	private final IMessageProvider provider;
	private final IBackupIdentity self;
	private final BackupConfig backupConfig;
	private final ArchiveMaintenanceManager maintenanceManager;
	private final VolumeWatcher volumeWatcher;

	public BackupManagerContext(IMessageProvider provider, IBackupIdentity self, BackupConfig backupConfig,
			ArchiveMaintenanceManager maintenanceManager, VolumeWatcher volumeWatcher) {
		this.provider = provider;
		this.self = self;
		this.backupConfig = backupConfig;
		this.maintenanceManager = maintenanceManager;
		this.volumeWatcher = volumeWatcher;
	}

	public IMessageProvider getProvider() {
		return provider;
	}

	public IBackupIdentity getSelf() {
		return self;
	}

	public BackupConfig getBackupConfig() {
		return backupConfig;
	}

	public ArchiveMaintenanceManager getMaintenanceManager() {
		return maintenanceManager;
	}

	public VolumeWatcher getVolumeWatcher() {
		return volumeWatcher;
	}
}
