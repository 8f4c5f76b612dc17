package com.renrilin.backup.manifest.transaction;

/**
 * A transaction of a version reduction (started, point reached, completed), carrying the keep state of its blocks.
 */
public interface IVersionReductionTransaction {

    public byte getKeepBlockState();
}
