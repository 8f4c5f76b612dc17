package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * The transaction log (TL) of a manifest: the changes made since the manifest was last validated, one fixed length
 * record each ({@link Transaction#RECORD_SIZE}). Both sides of a backup keep one; equal checksums mean equal
 * manifests.
 */
public class TransactionLog extends DataFile {
    private static final Logger log = Logger.getLogger(TransactionLog.class.getName());

    public TransactionLog(String path) {
        super(path);
    }

    /**
     * Appends the transaction.
     */
    public synchronized void commitTransaction(Transaction tx) throws IOException {
        long size = getDataSize();
        long extra = size % Transaction.RECORD_SIZE;
        if (extra != 0) {
            log.warning("TL ends in a partial record, truncating " + extra + " bytes. " + this);
            truncate(size - extra);
            size -= extra;
        }
        write(ByteBuffer.wrap(tx.toBytes()), size);
    }

    public void commitTransaction(IVersionReductionTransaction tx) throws IOException {
        commitTransaction((Transaction) tx);
    }

    public synchronized long getNumRecords() {
        return length() / Transaction.RECORD_SIZE;
    }

    /**
     * @return the transaction at the record number, or null for an unknown kind of record
     */
    public synchronized Transaction getTransaction(long recordNum) throws IOException {
        byte[] bytes = getBytes(Transaction.RECORD_SIZE, recordNum * Transaction.RECORD_SIZE);
        return Transaction.fromBytes(ByteBuffer.wrap(bytes));
    }

    /**
     * The MD5 of all complete records.
     */
    public synchronized MD5Value getChecksum() throws IOException {
        MD5 md5 = new MD5();
        long n = getNumRecords();
        int batch = 1024;
        for (long r = 0; r < n; r += batch) {
            int num = (int) Math.min(batch, n - r);
            md5.update(getBytes(num * Transaction.RECORD_SIZE, r * Transaction.RECORD_SIZE));
        }
        return new MD5Value(md5.getValue());
    }

    /**
     * Writes every record as text to the log's path plus "." + timestamp + ".csv".
     */
    public synchronized void dumpTL(long timestamp) throws IOException {
        String path = getPath() + "." + timestamp + ".csv";
        log.info("Dumping TL to " + path + ", " + this);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            long n = getNumRecords();
            out.write(("TL " + getPath() + ", #records=" + n + "\n").getBytes("UTF-8"));
            for (long r = 0; r < n; r++) {
                Transaction tx = getTransaction(r);
                out.write((r + "," + (tx != null ? tx.toTLRecordString() : "UNKNOWN") + "\n").getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
    }
}
