/*
 * Records a transaction that carries a file id and a keyNeeded flag, and converts it to and from a
 * fixed binary layout and two text forms. The buffer constructor reads back exactly what
 * toByteBuffer writes. That is one flag byte and then eleven zero filler bytes, twelve payload
 * bytes after the Transaction part.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public class MissingParent extends Transaction {
    private static final long serialVersionUID = 5225813608374050257L;
    public static final byte TYPE = 6;
    private final boolean keyNeeded;
    private static final int FILLER_SIZE = 11;
    /**
     * Eleven zero bytes written after the flag, so the flag and filler together make a twelve-byte
     * payload.
     */
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public MissingParent(long timestamp, FileId fileId, boolean keyNeeded) {
        super(timestamp, fileId);
        this.keyNeeded = keyNeeded;
    }

    public MissingParent(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public MissingParent(ByteBuffer buf) {
        super(buf);
        // The read order must mirror toByteBuffer, so the two must change together.
        this.keyNeeded = com.renrilin.io.Byte.toBoolean(buf.get());
        final int filler = buf.position();
        // Skips the filler without reading it. Buffer.position throws if fewer than eleven bytes
        // remain, as with a truncated record.
        buf.position(filler + FILLER_SIZE);
    }

    public boolean isKeyNeeded() {
        return keyNeeded;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        // The flag goes first and the filler after, matching the read order above.
        buf.put(com.renrilin.io.Byte.fromBoolean(keyNeeded));
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(keyNeeded);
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
        buffer.append(", keyNeeded = ").append(keyNeeded);
        buffer.append("]");
        return buffer.toString();
    }
}
