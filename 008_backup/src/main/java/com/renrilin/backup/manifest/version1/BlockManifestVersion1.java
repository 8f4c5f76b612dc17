/*
 * Reads backup block records from a single manifest file, either by block number or by record
 * number. ABlockManifest does the file access, and newRecord decodes each record into a
 * BackupBlock.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.ABlockManifest;
import com.renrilin.backup.manifest.BackupBlock;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The block manifest of a block archive: one file of backup block records, numbered from 0.
 */
public class BlockManifestVersion1 extends ABlockManifest<BackupBlock> implements IBlockManifestVersion1 {

    public BlockManifestVersion1(String path) {
        super(path, 0L, BackupBlock.RECORD_LENGTH);
    }

    @Override
    protected BackupBlock newRecord(ByteBuffer buf) {
        return new BackupBlock(buf);
    }

    public BackupBlock getBackupBlock(long blockNum) throws IOException {
        return getBlockRecord(blockNum);
    }

    public BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        return getBlockRecordForRecordNum(recordNum);
    }
}
