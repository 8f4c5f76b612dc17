/*
 * Marks that a version reduction began, with the keep-block state byte it will use. Its layout
 * matches the completion record, and only getTxType (9 here) tells the two apart. The timestamp
 * constructor fixes the file id to FileId.ROOT_ID. After the Transaction part the payload is the
 * state byte plus eleven zero filler bytes.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public class VersionReductionStarted
        extends Transaction
        implements IVersionReductionTransaction {
    private static final long serialVersionUID = 5225813608374050257L;
    public static final byte TYPE = 9;
    private final byte keepBlockState;
    private static final int FILLER_SIZE = 11;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    /**
     * Always records FileId.ROOT_ID as the file id, whatever file the reduction later touches.
     */
    public VersionReductionStarted(long timestamp, byte keepBlockState) {
        super(timestamp, FileId.ROOT_ID);
        this.keepBlockState = keepBlockState;
    }

    public VersionReductionStarted(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionStarted(ByteBuffer buf) {
        super(buf);
        // The read order mirrors toByteBuffer: the state byte first, then the filler that the next
        // lines skip.
        this.keepBlockState = buf.get();
        final int filler = buf.position();
        buf.position(filler + FILLER_SIZE);
    }

    @Override
    public byte getKeepBlockState() {
        return keepBlockState;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        buf.put(keepBlockState);
        // The shared zero array is written every time. It must stay zeroed and exactly eleven
        // bytes long, or readers skipping FILLER_SIZE bytes go out of step.
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(keepBlockState);
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode())
                .append("[ ");
        buffer.append(super.toString());
        buffer.append(", keepBlockState = ").append(keepBlockState);
        buffer.append("]");
        return buffer.toString();
    }
}
