/*
 * Serializable description of one restore, identified by restoreId. It holds destination and
 * option flags, pause and completion state, progress counters and the groups of path sets to
 * restore, each with a timestamp. The group list is guarded by its own monitor. Two derived values
 * are cached lazily under that lock and cleared whenever groups are added: the top-level paths and
 * whether their names repeat. Equality, hashing and ordering depend only on restoreId, and a Long
 * with the same id also counts as equal.
 */
package com.renrilin.backup.restore;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The instructions for the restore. These data are passed to the RestoreQueue to start or resume the job.
 */
public class RestoreJob implements Serializable, Comparable<RestoreJob> {

    static final long serialVersionUID = -8783659350017400004L;

    /**
     * Not final, because generateRestoreId may replace it. Changing it changes the job's equals,
     * hashCode and sort position.
     */
    private long restoreId;
    private final int userId;
    private final long sourceId;
    private final long targetId;

    /**
     * Also used as the lock for the two cached derived fields.
     */
    private final LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();
    private String restorePath;
    private boolean overwrite = true;
    private boolean validate = true;
    private boolean allVersions; // true = recover all versions of all files
    private FileId lastRestoreFileId;
    /**
     * osUid and osGid default to -1.
     */
    private long osUid = -1;
    private long osGid = -1;
    private boolean includeDeleted;
    /**
     * The job counts as paused while the current time is before this value; 0 never pauses.
     */
    private long resumeTime;
    private boolean completed;
    /**
     * Null unless setCompleted(true) stamped the time.
     */
    private Long completedTimeInMillis;
    private boolean canceled;
    private boolean localRestore;
    private String dataPassword; // plain text data password

    private transient ArrayList<Path> allTopLevelPaths; // derived from groups - cannot persist to objects
    private transient Boolean duplicateTopLevelNames; // derived from groups - cannot persist to objects
    /**
     * Targets and progress counters, set from outside; the local restore queue keeps the restored
     * totals current.
     */
    private int numFilesToRestore;
    private long numBytesToRestore;
    private int numFilesRestored;
    private long numBytesRestored;

    public RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        this.userId = userId;
        this.restoreId = restoreId;
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    /**
     * Creates a restore job with a newly generated restore id. The restore groups are not populated here.
     */
    public RestoreJob(int userId, long sourceId, long targetId) {
        this(UniqueId.generateId(), userId, sourceId, targetId);
    }

    public int getUserId() {
        return userId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * Utility method to whether restore instruction is available to be carried out. By AVAILABLE we are talking about
     * not completed and also not paused.
     * 
     * @return true, if instruction is available to be carried out at the moment
     */
    public boolean isAvailable(StringBuilder b) {
        // Completed is checked before paused, so a completed job that is also paused is reported
        // as "completed". With a null builder, no reason is written.
        boolean available = true;
        String reason = null;
        if (isCompleted()) {
            reason = "completed";
            available = false;
        }
        else if (isPaused()) {
            reason = "paused";
            available = false;
        }

        if (!available && b != null) {
            // The "#" pattern prints ids without grouping, for example 1234567 instead of
            // 1,234,567.
            b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n", reason,
                    getRestoreId(), getTargetId()));
        }
        return available;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isLocalRestore() {
        return localRestore;
    }

    public void setLocalRestore(boolean localRestore) {
        this.localRestore = localRestore;
    }

    /**
     * @return Thread safe collection of restore groups.
     */
    protected List<RestoreGroup> getRestoreGroups() {
        // Hands back a copy made under the lock, so callers can iterate without holding it while
        // groups are added.
        synchronized (groups) {
            return new ArrayList<RestoreGroup>(groups);
        }
    }

    /**
     * @return top level paths of all restore groups.
     */
    public Collection<Path> getAllTopLevelPaths() {
        synchronized (groups) {
            // Built once from every group's top-level paths and then reused until a group is
            // added. Being transient, it is also rebuilt after deserialization.
            if (allTopLevelPaths == null) {
                allTopLevelPaths = new ArrayList<Path>();
                for (RestoreGroup group : groups) {
                    allTopLevelPaths.addAll(group.getPathSet().getTopLevelPaths());
                }
            }
            return allTopLevelPaths;
        }
    }

    /**
     * @return true, if two or more top level paths share the same name.
     */
    public boolean hasDuplicateTopLevelPaths() {
        synchronized (groups) {
            if (duplicateTopLevelNames == null) {
                // Calling getAllTopLevelPaths here is fine: Java monitors are reentrant, so the
                // nested synchronized block on the same list does not block.
                Collection<Path> paths = getAllTopLevelPaths();
                Set<Object> s = new HashSet<Object>(paths.size());
                for (Path p : paths) {
                    // Only names are compared. Two paths whose getName values are both "docs" give
                    // a set of size 1 against 2 paths, so the flag is true.
                    s.add(p.getName());
                }
                duplicateTopLevelNames = s.size() != paths.size();
            }
            return duplicateTopLevelNames;
        }
    }

    public void addRestoreGroup(PathSet pathSet, long timestamp) {
        synchronized (groups) {
            groups.add(new RestoreGroup(pathSet, timestamp));
            // Any added group invalidates both caches, so they are recomputed on the next query.
            allTopLevelPaths = null;
            duplicateTopLevelNames = null;
        }
    }

    /**
     * Adds all the given restore groups.
     * 
     * @param lGroups
     */
    protected void addAllRestoreGroups(List<RestoreGroup> lGroups) {
        synchronized (groups) {
            groups.addAll(lGroups);
            allTopLevelPaths = null;
            duplicateTopLevelNames = null;
        }
    }

    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean isAllVersions() {
        return allVersions;
    }

    public void setAllVersions(boolean allVersions) {
        this.allVersions = allVersions;
    }

    public FileId getLastRestoreFileId() {
        return lastRestoreFileId;
    }

    public void setLastRestoreFileId(FileId lastRestoreFileId) {
        this.lastRestoreFileId = lastRestoreFileId;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(int numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public void setNumFilesRestored(int numFilesRestored) {
        this.numFilesRestored = numFilesRestored;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    public void setNumBytesRestored(long numBytesRestored) {
        this.numBytesRestored = numBytesRestored;
    }

    public void setNumBytesToRestore(long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public long getOsUid() {
        return osUid;
    }

    public void setOsUid(long osUid) {
        this.osUid = osUid;
    }

    public long getOsGid() {
        return osGid;
    }

    public void setOsGid(long osGid) {
        this.osGid = osGid;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public boolean isPaused() {
        // Paused exactly when some resume wait remains.
        return getRemainingResumeInMillis() > 0L;
    }

    public long getRemainingResumeInMillis() {
        // Clamped at zero. With resumeTime = now + 5000, the result is 5000 and the job is paused.
        // With resumeTime 0, the difference is negative and the result is 0.
        long remaining = resumeTime - Time.getNowInMillis();
        return remaining > 0L ? remaining : 0L;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getCompletedTimeInMillis() {
        return completedTimeInMillis;
    }

    public void setCompleted(boolean completed) {
        // Completing stamps the current time; un-completing clears it back to null.
        this.completed = completed;
        if (completed) {
            completedTimeInMillis = Time.getNowInMillis();
        }
        else {
            completedTimeInMillis = null;
        }
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public void setDataPassword(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    @Override
    public int compareTo(RestoreJob o) {
        long thisVal = this.restoreId;
        long anotherVal = o.restoreId;
        // Explicit comparison orders jobs by ascending id without the overflow that subtracting
        // two longs could cause.
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which matches equals on
        // restoreId.
        return (int) (restoreId ^ (restoreId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RestoreJob) {
            RestoreJob other = (RestoreJob) obj;
            return this.restoreId == other.restoreId;
        }
        else if (obj instanceof Long) {
            return this.restoreId == ((Long) obj).longValue();
        }
        return false;
    }

    // What a client restore asks for beyond the files (e.g. a device migration's restore).
    private String userName;
    /**
     * Raw key bytes; the IArchiveKey overload stores that key's getKey bytes.
     */
    private byte[] dataKey;
    private Long acceptingGuid;
    private Long nodeGuid;
    private RestoreType restoreType;
    private ClientRestoreSubType clientRestoreSubType;
    private FilePermissionsRestoreStrategy filePermissionsRestoreStrategy;
    private ExistingFilesRestoreStrategy existingFileRestoreStrategy;
    private FileRestoreOrderStrategy fileRestoreStrategy;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public byte[] getDataKey() {
        return dataKey;
    }

    public void setDataKey(byte[] dataKey) {
        this.dataKey = dataKey;
    }

    public void setDataKey(IArchiveKey dataKey) {
        setDataKey(dataKey.getKey());
    }

    public void setFileRestoreStrategy(FileRestoreOrderStrategy fileRestoreStrategy) {
        this.fileRestoreStrategy = fileRestoreStrategy;
    }

    /**
     * @return true when the restore tool writes the files: it does while write permissions are enforced
     */
    public boolean isUsingRestoreTool() {
        // Reads a shared flag, not anything stored in this job, so every job gives the same answer
        // at a given moment.
        return IRestoreToolService.writePermissionEnforcementEnabled.get();
    }

    /**
     * Gives the job a newly generated restore id, for a job made without one.
     */
    public void generateRestoreId() {
        // Replaces the id, with the equality and ordering effects noted on restoreId.
        this.restoreId = UniqueId.generateId();
    }

    /**
     * @return the computer that receives the restored files, null for the source itself
     */
    public Long getAcceptingGuid() {
        return acceptingGuid;
    }

    /**
     * Takes a primitive, so once set the value is never null again.
     */
    public void setAcceptingGuid(long acceptingGuid) {
        this.acceptingGuid = acceptingGuid;
    }

    /**
     * @return the server node that holds the target's archive, null when the target holds it
     */
    public Long getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(long nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public RestoreType getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(RestoreType restoreType) {
        this.restoreType = restoreType;
    }

    public ClientRestoreSubType getClientRestoreSubType() {
        return clientRestoreSubType;
    }

    public void setClientRestoreSubType(ClientRestoreSubType clientRestoreSubType) {
        this.clientRestoreSubType = clientRestoreSubType;
    }

    public FilePermissionsRestoreStrategy getFilePermissionsRestoreStrategy() {
        return filePermissionsRestoreStrategy;
    }

    public void setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy strategy) {
        this.filePermissionsRestoreStrategy = strategy;
    }

    public ExistingFilesRestoreStrategy getExistingFileRestoreStrategy() {
        return existingFileRestoreStrategy;
    }

    public void setExistingFileRestoreStrategy(ExistingFilesRestoreStrategy strategy) {
        this.existingFileRestoreStrategy = strategy;
    }

    /**
     * A non-static inner class, so each group holds a reference to the RestoreJob that created it.
     * Serializing a group also serializes that job.
     */
    public class RestoreGroup implements Serializable {

        static final long serialVersionUID = 3026851673905437012L;

        private final PathSet pathSet;
        private final long timestamp;

        public RestoreGroup(PathSet pathSet, long timestamp) {
            this.pathSet = pathSet;
            this.timestamp = timestamp;
        }

        public PathSet getPathSet() {
            return pathSet;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RestoreGroup[");
            buffer.append("pathSet = ").append(pathSet);
            buffer.append(", timestamp = ").append(timestamp);
            buffer.append("]");
            return buffer.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        toString(b);
        b.append(", groups=").append(groups);
        b.append("]");
        return b.toString();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialization runs no field initializers. Presetting -1 means a stream without an
        // osGid field leaves -1 instead of 0.
        this.osGid = -1;
        in.defaultReadObject();
    }
    
    /**
     * Writes the shared field list. toString wraps it with the class name, hash and groups, and
     * subclasses can extend it. The password appears only as whether it has a value.
     */
    protected void toString(StringBuilder b) {
        b.append(restoreId);
        b.append(", " + sourceId + ":" + targetId);
        b.append(", userId=").append(userId);
        b.append(", restorePath=").append(restorePath);
        b.append(", overwrite=").append(overwrite);
        b.append(", validate=").append(validate);
        b.append(", allVersions=").append(allVersions);
        b.append(", lastRestoreFileId=").append(lastRestoreFileId);
        b.append(", osUid=").append(osUid);
        b.append(", osGid = ").append(osGid);
        b.append(", includeDeleted=").append(includeDeleted);
        b.append(", resumeTime=").append(resumeTime);
        b.append(", completed=").append(completed);
        b.append(", canceled=").append(canceled);
        b.append(", localRestore=").append(localRestore);
        b.append(", dataPassword=").append(LangUtils.hasValue(dataPassword));// don't print out password
        b.append(", numFilesToRestore=").append(numFilesToRestore);
        b.append(", numBytesToRestore=").append(numBytesToRestore);
        b.append(", numFilesRestored=").append(numFilesRestored);
        b.append(", numBytesRestored=").append(numBytesRestored);
    }
}
