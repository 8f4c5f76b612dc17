/*
 * Carries a client's JSON restore request and converts it into a RestoreJob. createRestoreJob
 * checks the three fields it needs, copies the request options onto a new job and fixes several
 * constants. It settles the restore id depending on whether the restore tool is in use, then
 * groups the requested paths by backup set id and timestamp into PathSets, adding one restore
 * group per pair. fromObject copies another message's fields into this one, and AddRestorePathInfo
 * holds the per-path options read from the files map.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.backup.restore.ClientRestoreSubType;
import com.renrilin.backup.restore.ExistingFilesRestoreStrategy;
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy;
import com.renrilin.backup.restore.FileRestoreOrderStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.engine.v3.command.GetPlanUidForBackupSetIdCmd;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.service.restoretool.RestoreToolService;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A JSON/REST version of {@link RestoreJob}.
 * 
 * @see RestoreJob
 * @see FileRestoreOrderStrategy
 *
 */
@ResponseType(AddRestoreResponseMessage.class)
public class AddRestoreMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    final static Logger log = LoggerFactory.getLogger(AddRestoreMessage.class);

    private static final long serialVersionUID = 326610548000427411L;

    /**
     * Boxed types let a field that was absent from the JSON stay null, which the checks below rely
     * on to detect missing values.
     */
    private Long restoreId;
    private Integer userId;
    private Long sourceId;
    private Long targetId;

    private Boolean includeDeleted;
    private Long numBytesToRestore;
    private Integer numFilesToRestore;
    private Long osGid;
    private Long osUid;
    private ExistingFilesRestoreStrategy existingFilesRestoreStrategy;
    private byte[] dataKey;
    private String restorePath;
    private ClientRestoreSubType clientRestoreSubType;
    private Boolean useOsUids;

    /**
     * Keys are the paths to restore, and each value gives the backup set, timestamp and folder or
     * selected flags for that path.
     */
    private Map<String, AddRestorePathInfo> files;

    private RestoreJob job;

    public AddRestoreMessage() {
    }

    public AddRestoreMessage(RestoreJob job) {
        this.job = job;
    }

    public RestoreJob getJob() {
        return this.job;
    }

    public long getRestoreId() {
        return this.restoreId;
    }

    public String getRestorePath() {
        return this.restorePath;
    }

    public RestoreJob createRestoreJob(final CPService app, final IMessagingSettingProvider messagingSettingProvider) {
        // A missing id becomes 0. On the restore-tool path, 0 then means that no id was supplied,
        // and the request is rejected.
        if (restoreId == null) {
            restoreId = 0L;
        }
        // Only these three fields are required here. The other options are passed to the job as
        // they are, including null.
        if (numFilesToRestore == null || useOsUids == null || files == null) {
            throw new BadRequestException("numFilesToRestore, useOsUids and files are required");
        }
        boolean writePermissionsEnforcementEnabled = (Boolean) app.getSettingsManager()
            .getGeneralSetting((SettingDefinition) RestoreToolService.RestoreToolSettings.WRITEPERMISSION_ENFORCEMENT_ENABLED);
        // The general setting is stored in a static holder on IRestoreToolService before the job
        // is built, so every user of that holder sees the value from the most recent request.
        IRestoreToolService.writePermissionEnforcementEnabled.set(writePermissionsEnforcementEnabled);

        final RestoreJob restoreJob = new RestoreJob(restoreId, userId, sourceId, targetId);
        // A raw data key, when one is sent, is wrapped as a V1 archive key without metadata.
        // Without one, the job keeps whatever key it has by default.
        if (dataKey != null) {
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
            final IArchiveKey archiveKey = keyFactory.createWithoutMetadata(dataKey);
            restoreJob.setDataKey(archiveKey);
        }
        // the node guid comes from the target computer
        setNodeGuid(app, restoreJob);
        restoreJob.setIncludeDeleted(includeDeleted);
        restoreJob.setNumBytesToRestore(numBytesToRestore);
        // A positive count from the client wins. For example, with numFilesToRestore 0 and three
        // entries in files, the job count becomes 3. With 0 and an empty map, no count is set.
        if (numFilesToRestore > 0) {
            restoreJob.setNumFilesToRestore(numFilesToRestore);
        } else if (!files.isEmpty()) {
            restoreJob.setNumFilesToRestore(files.size());
        }
        restoreJob.setExistingFileRestoreStrategy(existingFilesRestoreStrategy);
        if (osGid != null) {
            restoreJob.setOsGid(osGid);
        }
        if (osUid != null) {
            restoreJob.setOsUid(osUid);
        }
        restoreJob.setRestorePath(restorePath);
        // useOsUids true selects the CURRENT permission strategy and false selects ORIGINAL. The
        // field cannot be null here because of the check above.
        restoreJob.setFilePermissionsRestoreStrategy(useOsUids ? FilePermissionsRestoreStrategy.CURRENT : FilePermissionsRestoreStrategy.ORIGINAL);
        // The file order strategy comes from the messaging setting provider, not from the request,
        // and its numeric id is mapped through fromId.
        Integer strategyId = (Integer) messagingSettingProvider.fetchSetting((SettingDefinition) FileRestoreOrderStrategy.REMOTE_RESTORE_STRATEGY);
        restoreJob.setFileRestoreStrategy(FileRestoreOrderStrategy.fromId(strategyId));
        // No user name is provided, so set it to empty.
        restoreJob.setUserName("");
        // After a successful restore, execute the job validation.
        restoreJob.setValidate(true);
        // By default, restore over network, not only local network.
        restoreJob.setLocalRestore(false);
        // A simple restore job.
        restoreJob.setRestoreType(RestoreType.CLIENT);
        restoreJob.setClientRestoreSubType(clientRestoreSubType);
        // The accepting guid is this service.
        restoreJob.setAcceptingGuid(app.getMyGuid());

        // Without the restore tool, the job generates its own id, and that id is written back to
        // this message, replacing any id sent by the client. With the tool, a nonzero id from the
        // earlier check request is required.
        if (!restoreJob.isUsingRestoreTool()) {
            log.debug("restore tool is disabled");
            restoreJob.generateRestoreId();
            restoreId = restoreJob.getRestoreId();
        } else if (restoreId == 0) {
            throw new BadRequestException("restoreId is required (generated by RestoreCheckRequest API)");
        }

        final Map<Pair<Long,Long>, PathSet> fileMap = new HashMap<>();

        // An exception thrown inside the lambda leaves forEach immediately, so one entry without
        // info or a timestamp rejects the whole request before any group is added.
        files.forEach((filePath, pathInfo) -> {
            log.debug("pathInfo={}", pathInfo);
            if (pathInfo == null || pathInfo.timestamp == null) {
                throw new BadRequestException("timestamp is required");
            }
            // A plan uid is looked up only when the entry names a backup set. Otherwise the path
            // is built with a null plan.
            final Optional<PlanUid> planUid =
                    pathInfo.backupSetId == null ? Optional.empty() : app.getRuntime().run(new GetPlanUidForBackupSetIdCmd(sourceId, BackupSetId.of(pathInfo.backupSetId)));
            final PathV3 path = new PathV3(filePath, planUid.orElse(null), pathInfo.isFolder, pathInfo.selected);
            path.setCaseSensitivity(true);
            log.debug("Created path={}", path);
            // Paths that share the same backup set id and timestamp go into one PathSet, and the
            // backup set id may be null. For example, paths a and b at (7, 100) and c at (7, 200)
            // produce two sets.
            PathSet pathSet = fileMap.get(new Pair<>(pathInfo.backupSetId, pathInfo.timestamp));
            if (pathSet == null) {
                pathSet = new PathSet();
                fileMap.put(new Pair<>(pathInfo.backupSetId, pathInfo.timestamp), pathSet);
            }
            pathSet.addPath(path);
        });

        // Only the timestamp of each key reaches addRestoreGroup. HashMap iteration order is
        // unspecified, so groups are added in no fixed order.
        fileMap.forEach((key, value) -> {
            long timestamp = key.getTwo();
            restoreJob.addRestoreGroup(value, timestamp);
        });
        return restoreJob;
    }

    /**
     * The node guid is copied from the target computer when one exists. If the computer or its
     * node guid is missing, the job's node guid is left untouched and only a debug line is logged.
     */
    private void setNodeGuid(CPService app, RestoreJob restoreJob) {
        Computer computer = app.getComputer(targetId);
        if (computer == null) {
            log.debug("No computer found. target={}", targetId);
            return;
        }
        Long nodeGuid = computer.getNodeGuid();
        if (nodeGuid == null) {
            log.debug("No node found. target={} computer={}", targetId, computer);
            return;
        }
        log.debug("found nodeGuid={}. target={}", nodeGuid, targetId);
        restoreJob.setNodeGuid(nodeGuid);
    }

    /**
     * Stricter than createRestoreJob: zero source or target ids count as missing,
     * numFilesToRestore must be positive, the map must not be empty, and every entry needs a
     * non-empty path plus isFolder, timestamp and selected.
     */
    private void validate() {
        if (this.userId == null) {
            throw new BadRequestException("userId is required");
        }
        if (this.sourceId == null || this.sourceId == 0) {
            throw new BadRequestException("sourceId is required");
        }
        if (this.targetId == null || this.targetId == 0) {
            throw new BadRequestException("targetId is required");
        }
        if (this.includeDeleted == null) {
            throw new BadRequestException("includeDeleted is required");
        }
        if (this.numBytesToRestore == null) {
            throw new BadRequestException("numBytesToRestore is required");
        }
        if (this.numFilesToRestore == null || this.numFilesToRestore <= 0) {
            throw new BadRequestException("numFilesToRestore is required");
        }
        if (this.existingFilesRestoreStrategy == null) {
            throw new BadRequestException("existingFilesRestoreStrategy is required");
        }
        if (this.useOsUids == null) {
            throw new BadRequestException("useOsUids is required");
        }
        if (this.clientRestoreSubType == null) {
            throw new BadRequestException("clientRestoreSubType is required");
        }

        if (this.files == null || this.files.isEmpty()) {
            throw new BadRequestException("files is required");
        }

        files.forEach((path, fileInfo) -> {
            if (path == null || path.isEmpty()) {
                throw new BadRequestException("The path of the file to restore is required");
            }
            if (fileInfo == null || fileInfo.isFolder == null || fileInfo.timestamp == null || fileInfo.selected == null) {
                throw new BadRequestException("timestamp, isFolder and selected are required");
            }
        });
    }

    /**
     * Copies each field by reference, so the files map, the dataKey array and the job are shared
     * with the source message rather than duplicated.
     */
    public void fromObject(final Object o) {
        final AddRestoreMessage msg = (AddRestoreMessage) o;
        this.restoreId = msg.restoreId;
        this.includeDeleted = msg.includeDeleted;
        this.numBytesToRestore = msg.numBytesToRestore;
        this.numFilesToRestore = msg.numFilesToRestore;
        this.osGid = msg.osGid;
        this.osUid = msg.osUid;
        this.existingFilesRestoreStrategy = msg.existingFilesRestoreStrategy;
        this.dataKey = msg.dataKey;
        this.restorePath = msg.restorePath;
        this.clientRestoreSubType = msg.clientRestoreSubType;
        this.sourceId = msg.sourceId;
        this.targetId = msg.targetId;
        this.useOsUids = msg.useOsUids;
        this.userId = msg.userId;
        this.files = msg.files;
        this.job = msg.job;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder(super.toString());
        b.append(", restoreId = ").append(this.restoreId);
        b.append(", includeDeleted = ").append(this.includeDeleted);
        b.append(", numBytesToRestore = ").append(this.numBytesToRestore);
        b.append(", numFilesToRestore = ").append(this.numFilesToRestore);
        b.append(", osGid = ").append(this.osGid);
        b.append(", osUid = ").append(this.osUid);
        b.append(", existingFilesRestoreStrategy = ").append(this.existingFilesRestoreStrategy);
        b.append(", restorePath = ").append(this.restorePath);
        b.append(", clientRestoreSubType = ").append(this.clientRestoreSubType);
        b.append(", sourceId = ").append(this.sourceId);
        b.append(", targetId = ").append(this.targetId);
        b.append(", useOsUids = ").append(this.useOsUids);
        b.append(", userId = ").append(this.userId);
        b.append(", files = [");
        b.append(this.files == null ? "null" : this.files.toString());
        b.append("]");
        b.append(", job = ").append(this.job);
        return b.toString();
    }

    @Override
    public String toJson() {
        return super.toJson();
    }

    public long getRemoteId() {
        // Returns this class's serialVersionUID, so the remote id is fixed for the class.
        return serialVersionUID;
    }

    private static class AddRestorePathInfo implements Serializable, IMessageItem {

        private static final long serialVersionUID = -6453094832920201920L;

        public Long backupSetId;
        public Long timestamp;
        public Boolean isFolder;
        public Boolean selected;

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append(" backupSetId = ").append(this.backupSetId);
            b.append(", timestamp = ").append(this.timestamp);
            b.append(", isFolder = ").append(this.isFolder);
            b.append(", selected = ").append(this.selected);
            return b.toString();
        }

        /**
         * Sums a fixed 16 and the estimator's size for each of the four boxed fields. Null fields
         * are passed to the estimator as they are.
         */
        public int getMessageItemSizeEstimate() {
            return 16 + MessageSizeEstimator.sizeOf(backupSetId) + MessageSizeEstimator.sizeOf(timestamp) + MessageSizeEstimator.sizeOf(isFolder) + MessageSizeEstimator.sizeOf(selected);
        }

    }
}
