package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.io.Control;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongProcedure;

import java.util.logging.Logger;

/**
 * Run over the block numbers of a file ({@code blockNumbers.forEach(procedure)}): sorts them into the blocks the
 * block manifest holds (with their source lengths) and the bad ones (missing or removed). Blocks found good are
 * remembered across files until {@link #reset()}. The walk stops at the first exception, kept for
 * {@link #getException()}.
 */
public class VerifyBlocksProcedure implements TLongProcedure {
    private static final Logger log = Logger.getLogger(VerifyBlocksProcedure.class.getName());

    private final boolean isBackupTarget;
    private final Manifest manifest;
    private final boolean verifySourceLength;
    private final Control control;

    /** block number -> source length, of all blocks found good since the last reset */
    private final TLongIntHashMap goodBlocks = new TLongIntHashMap();
    private final TLongIntHashMap myGoodBlocks = new TLongIntHashMap();
    private final TLongHashSet myBadBlocks = new TLongHashSet();
    private boolean versionBlocks;
    private Exception exception;

    public VerifyBlocksProcedure(boolean isBackupTarget, Manifest manifest, boolean verifySourceLength, Control control) {
        this.isBackupTarget = isBackupTarget;
        this.manifest = manifest;
        this.verifySourceLength = verifySourceLength;
        this.control = control;
    }

    /** Forgets the blocks found good so far. */
    public void reset() {
        goodBlocks.clear();
        resetMyBlocks(versionBlocks);
    }

    /**
     * Starts a new file.
     * 
     * @param versionBlocks true for a version's data blocks, false for metadata blocks
     */
    public void resetMyBlocks(boolean versionBlocks) {
        this.versionBlocks = versionBlocks;
        myGoodBlocks.clear();
        myBadBlocks.clear();
        exception = null;
    }

    public boolean execute(long blockNumber) {
        try {
            control.check();
            if (goodBlocks.containsKey(blockNumber)) {
                myGoodBlocks.put(blockNumber, goodBlocks.get(blockNumber));
                return true;
            }
            IBlockManifest bmf = manifest.getBlockManifest();
            BlockRecord rec = bmf.getBlockRecord(blockNumber);
            if (rec == null || rec.isRemoved()) {
                myBadBlocks.add(blockNumber);
            } else {
                int sourceLength = rec instanceof SourceBlock ? ((SourceBlock) rec).getSourceLength() : 0;
                goodBlocks.put(blockNumber, sourceLength);
                myGoodBlocks.put(blockNumber, sourceLength);
            }
            return true;
        } catch (Exception e) {
            exception = e;
            return false;
        }
    }

    public Exception getException() {
        return exception;
    }

    public TLongHashSet getMyBadBlocks() {
        return myBadBlocks;
    }

    public TLongIntHashMap getMyGoodBlocks() {
        return myGoodBlocks;
    }

    @Override
    public String toString() {
        return "VerifyBlocksProcedure[target=" + isBackupTarget + ", verifySourceLength=" + verifySourceLength
                + ", versionBlocks=" + versionBlocks + ", #good=" + goodBlocks.size() + ", #myBad=" + myBadBlocks.size()
                + "]";
    }
}
