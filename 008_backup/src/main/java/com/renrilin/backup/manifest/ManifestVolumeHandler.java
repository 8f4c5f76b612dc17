/*
 * Reacts to volume events from VolumeWatcher by asking affected backup sources to recheck their
 * manifest initialization. Adding and removing a volume take the same path through checkManifests,
 * which compares the volume's root path with each active source's manifest path. The initial
 * volume list is only logged.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler {

    private static final Logger log = Logger.getLogger(ManifestVolumeHandler.class.getName());

    private final TargetBackupManager backup;

    public ManifestVolumeHandler(TargetBackupManager backup) {
        this.backup = backup;
    }

    /**
     * Only sources with isUsingForBackup set are considered. A source is rechecked when the volume
     * root path contains its manifest path, e.g. a manifest stored somewhere under that volume's
     * root directory.
     */
    private void checkManifests(File volume) {
        Path rootPath = new Path(FileUtility.getSafePath(volume), true);
        List<BackupSource> sources = backup.getBackupSources();
        for (BackupSource source : sources) {
            if (source.isUsingForBackup()) {
                Path manifestPath = new Path(source.getManifestMgr().getManifestPath(), true);
                if (rootPath.contains(manifestPath))
                    source.checkManifestInitialization();
            }
        }
    }

    public void initialVolumes(Collection<Volume> volumes) {
        log.info("Initial volumes=" + volumes);
    }

    public void volumeAdded(Volume volume) {
        log.fine("Checking sources for added volume=" + volume);
        checkManifests(volume.getRootDir());
    }

    public void volumeRemoved(Volume volume) {
        log.fine("Checking sources for removed volume=" + volume);
        checkManifests(volume.getRootDir());
    }
}
