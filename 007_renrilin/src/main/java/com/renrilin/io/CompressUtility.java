/*
 * Compresses and uncompresses byte arrays and Java-serialized objects with gzip, entirely in
 * memory through byte-array streams. Every I/O failure is rethrown as CompressionIOException with
 * the byte count or object context, and isGzip lets a caller test a buffer's first two bytes
 * before choosing to uncompress.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of bytes and serialized objects.
 */
public class CompressUtility {
    private static final int GZIP_MAGIC_0 = 0x1f;
    private static final int GZIP_MAGIC_1 = 0x8b;

    /**
     * True if the remaining bytes start with the gzip header.
     */
    public static boolean isGzip(ByteBuffer buf) {
        // Reads with absolute gets from the current position, so the buffer's position is left
        // unchanged; fewer than two remaining bytes gives false.
        int pos = buf.position();
        return buf.remaining() >= 2 && (buf.get(pos) & 0xff) == GZIP_MAGIC_0 && (buf.get(pos + 1) & 0xff) == GZIP_MAGIC_1;
    }

    public static boolean isGzip(byte[] bytes) {
        // Wraps without copying, so the check starts at index 0 of the array.
        return isGzip(ByteBuffer.wrap(bytes));
    }

    /**
     * The most a deflate of the given length can produce (zlib's bound plus a small margin).
     */
    public static int getDeflateOutputLength(int inputLength) {
        // Adds shifted fractions of the length plus a fixed 64 bytes; for 4096 bytes that is 4096
        // + 1 + 0 + 0 + 64 = 4161.
        return inputLength + (inputLength >> 12) + (inputLength >> 14) + (inputLength >> 25) + 64;
    }

    public static byte[] compress(byte[] bytes) throws CompressionIOException {
        return compress(bytes, 0, bytes.length);
    }

    public static byte[] compress(byte[] bytes, int offset, int length) throws CompressionIOException {
        try {
            // The initial capacity is only a size hint; the stream grows as needed.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(length / 2 + 32);
            GZIPOutputStream gz = new GZIPOutputStream(bout);
            gz.write(bytes, offset, length);
            // Closing finishes the gzip stream and writes its trailer, so it must happen before
            // toByteArray or the output is incomplete.
            gz.close();
            return bout.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("Unable to compress " + length + " bytes, " + e, e);
        }
    }

    public static byte[] uncompress(byte[] bytes) throws CompressionIOException {
        return uncompress(bytes, 0, bytes.length);
    }

    public static byte[] uncompress(byte[] bytes, int offset, int length) throws CompressionIOException {
        try {
            // The gzip header is read in this constructor, so data that is not gzip fails here and
            // is wrapped like any other I/O error.
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes, offset, length));
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new CompressionIOException("Unable to uncompress " + length + " bytes, " + e, e);
        }
    }

    public static byte[] compressObject(Object object) throws CompressionIOException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bout));
            out.writeObject(object);
            // Closing the object stream also closes the gzip stream under it, which flushes the
            // serialized bytes and the trailer into bout.
            out.close();
            return bout.toByteArray();
        } catch (IOException e) {
            throw new CompressionIOException("Unable to compress object " + e, e);
        }
    }

    /**
     * A ClassNotFoundException from readObject is passed on unwrapped; only IOExceptions become
     * CompressionIOException.
     */
    public static Object uncompressObject(byte[] bytes) throws CompressionIOException, ClassNotFoundException {
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new CompressionIOException("Unable to uncompress object " + e, e);
        }
    }
}
