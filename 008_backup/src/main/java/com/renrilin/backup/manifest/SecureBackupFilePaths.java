package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;
import com.renrilin.io.path.FileId;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A local copy of the file ids and encrypted paths of another computer's backup, to search them by path. The file is
 * a long creation time (0 while being built) followed by records: 16 byte file id, short path length, encrypted path.
 */
public class SecureBackupFilePaths extends DataFile {

    /** How long a finished copy is used before it is built again. */
    private static final long CURRENT_PERIOD = 60 * 60 * 1000L;
    private static final int HEADER_SIZE = 8;

    public SecureBackupFilePaths(String path) {
        super(path);
    }

    /** Empties the copy; it is not current until {@link #setCreatedTimestamp(long)}. */
    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        setCreatedTimestamp(0L);
    }

    public synchronized void setCreatedTimestamp(long timestamp) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
        buf.putLong(timestamp);
        buf.flip();
        write(buf, 0);
    }

    /** The time the copy was finished, 0 if it is not. */
    public synchronized long getCreatedTimestamp() throws IOException {
        boolean wasOpen = isOpen();
        if (!wasOpen) {
            if (!exists()) {
                return 0L;
            }
            open();
        }
        try {
            ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
            return get(buf, 0) == HEADER_SIZE ? buf.getLong(0) : 0L;
        } finally {
            if (!wasOpen) {
                close();
            }
        }
    }

    /** True if the copy was finished within the last hour. */
    public boolean isCurrent() throws IOException {
        long created = getCreatedTimestamp();
        return created > 0 && System.currentTimeMillis() - created < CURRENT_PERIOD;
    }

    public synchronized void writePathData(BackupFilePathData pathData) throws IOException {
        if (getDataSize() < HEADER_SIZE) {
            setCreatedTimestamp(0L);
        }
        long size = getDataSize();
        byte[] enc = pathData.getEncPathBytes();
        ByteBuffer buf = ByteBuffer.allocate(MD5Value.LENGTH + 2 + enc.length);
        buf.put(pathData.getFileId().array());
        buf.putShort((short) enc.length);
        buf.put(enc);
        buf.flip();
        write(buf, size);
    }

    /**
     * The ids of the files whose path (or only its last part) matches the regular expression.
     */
    public synchronized Collection<FileId> getFileIdsBySourcePath(String regex, boolean fileNameOnly,
            Blowfish128 cipher) throws IOException, CryptoException {
        Pattern pattern = Pattern.compile(regex);
        List<FileId> ids = new ArrayList<FileId>();
        long size = getDataSize();
        long pos = HEADER_SIZE;
        ByteBuffer head = ByteBuffer.allocate(MD5Value.LENGTH + 2);
        while (pos + head.capacity() <= size) {
            head.clear();
            get(head, pos);
            head.flip();
            FileId fileId = new FileId(MD5Value.getMD5Bytes(head));
            int len = head.getShort() & 0xFFFF;
            byte[] enc = getBytes(len, pos + head.capacity());
            pos += head.capacity() + len;
            String path = len > 0 ? new String(cipher.decrypt(enc), StandardCharsets.UTF_8) : "";
            String input = path;
            if (fileNameOnly) {
                String p = path.endsWith("/") ? path.substring(0, Math.max(0, path.length() - 1)) : path;
                input = p.substring(p.lastIndexOf('/') + 1);
            }
            if (pattern.matcher(input).matches()) {
                ids.add(fileId);
            }
        }
        return ids;
    }

    /**
     * A file id with its encrypted path, as sent between the computers.
     */
    public static class BackupFilePathData implements Serializable {
        private static final long serialVersionUID = -8407036981346322958L;

        private final FileId fileId;
        private final byte[] encPathBytes;

        public BackupFilePathData(FileId fileId, byte[] encPathBytes) {
            this.fileId = fileId;
            this.encPathBytes = encPathBytes;
        }

        public FileId getFileId() {
            return fileId;
        }

        public byte[] getEncPathBytes() {
            return encPathBytes;
        }
    }
}
