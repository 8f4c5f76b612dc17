package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.IBlockManifest;

import java.io.IOException;

/**
 * The version 1 block manifest: a single file of backup block records.
 */
public interface IBlockManifestVersion1 extends IBlockManifest {

    public void truncateFromBlockNumber(long blockNumber) throws IOException;
}
