package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.version1.CompactBlocksRule;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;

import java.io.IOException;

/**
 * A block manifest that also holds the blocks' stored bytes.
 */
public interface IBlockArchive extends IBlockManifest {

    public long getBlockDataFileSize();

    public BackupBlock getBackupBlock(long blockNum) throws IOException;

    public BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException;

    /** @return the block with its bytes, or null if there is no such block */
    public BackupData getBackupData(long blockNumber) throws IOException;

    public BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException;

    /** Drops the bytes of removed blocks as the rule says. */
    public void compact(CompactBlocksRule rule, CompactStats stats, ProgressControl control) throws ControlException,
            IOException;
}
