/*
 * Copies a log file from one peer to another as a stream of messages and rebuilds it on the
 * receiving side. sendCopy gzips the log next to the original, reads the archive in 256 KiB
 * chunks, sends each chunk as a CPCLogCopyMessage and then sends one CPCLogCopyDoneMessage. All of
 * these messages carry the same timestamp. The receiving instance turns the sender's guid and that
 * timestamp into one output path under logsDir. Each chunk is appended to that path plus ".gz",
 * and the done message gunzips the archive into the final ".log" file. Chunks must arrive in
 * sending order, and the done message must come after them.
 */
package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Time;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCLogCopier {

    private static final Logger log = Logger.getLogger(CPCLogCopier.class.getName());
    private static final String GZIP = ".gz";
    private static final String FORMAT = "yyyy_MM_dd_HHmmss";

    //
    // Instance variables
    //

    private String logsDir;

    //
    // Constructors
    //

    public CPCLogCopier() {
        super();
    }

    /**
     * logsDir is the root for received copies; the no-argument constructor leaves it null, which
     * makes output paths relative.
     */
    public CPCLogCopier(final String logsDir) {
        super();
        this.logsDir = logsDir;
    }

    //
    // Public methods
    //

    /**
     * Sends a gzipped copy of the given log file to the specified CPC.
     */
    public boolean sendCopy(final RemotePeer cpc, final File logFile) {
        // Nothing is zipped or sent when there is no peer or it is disconnected.
        if (cpc == null || !cpc.isConnected()) {
            return false;
        }

        if (!logFile.exists()) {
            log.warning("Log file does not exist! - logFile=" + logFile);
            return false;
        }

        FileHandle handle = null;
        // The archive sits beside the log as logFile + ".gz"; deleting it first removes any
        // leftover from an earlier attempt.
        final File gzip = new File(logFile + GZIP);
        gzip.delete();
        try {
            // zip log file
            FileUtility.gzip(logFile, gzip);

            // send CPCLogCopyMessages up to the CPC
            final ByteBuffer buf = ByteBuffer.allocate(1024 * 256);
            handle = new FileHandle(gzip);
            handle.open(false);
            final FileChannel fc = handle.getFileChannel();
            final long len = fc.size();
            // One timestamp is captured for the whole copy, and the receiver derives the file name
            // from it, so every chunk and the done message resolve to the same file.
            final long logTimestamp = System.currentTimeMillis();
            // Each read advances the channel position, so the loop ends once the whole archive has
            // been read; a 600 KiB archive goes out as 256, 256 and 88 KiB chunks.
            while (fc.position() < len) {
                buf.clear();
                fc.read(buf);
                buf.flip();
                // The backing array is always the full 256 KiB, so the limit tells the receiver
                // how many of its bytes are valid, for example 88 KiB for the last chunk above.
                cpc.sendMessage(new CPCLogCopyMessage(logTimestamp, buf.array(), buf.limit()));
            }

            // send CPCLogCopyDoneMessage
            cpc.sendMessage(new CPCLogCopyDoneMessage(logTimestamp));
        } catch (PeerUnavailableException e) {
            // connection went down while sending; not treated as a failure
            log.fine("Peer unavailable when sending log copy.");
            // A dropped connection returns true even though the copy may be incomplete; the
            // finally block still runs.
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception sending log copy! " + e, e);
            return false;
        } finally {
            // Runs on every path, so the temporary archive is removed whether sending succeeded,
            // failed or was cut short.
            FileHandle.close(handle);
            gzip.delete();
        }
        return true;
    }

    /**
     * Builds logsDir/guid/<time in FORMAT>.log; with a null logsDir and guid 42 this is
     * "42/<time>.log".
     */
    private String getOutputFilename(final long guid, final long timestamp) {
        return (this.logsDir != null ? this.logsDir + "/" : "") + guid + "/"
                + Time.getTimeString(new Date(timestamp), FORMAT) + ".log";
    }

    public void receiveMessage(final CPCLogCopyMessage message) {
        final RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer == null) {
            log.warning("Remote peer is null when receiving CPC log copy message=" + message);
            return;
        }

        // Uses the same name as the done handler plus ".gz", so chunks accumulate where that
        // handler looks for them.
        final File gzip = new File(getOutputFilename(remotePeer.getGuid(), message.getLogTimestamp()) + GZIP);
        FileHandle handle = null;
        try {
            FileUtility.ensurePath(gzip);
            handle = new FileHandle(gzip);
            handle.open(true);
            final FileChannel fc = handle.getFileChannel();
            final ByteBuffer buf = ByteBuffer.wrap(message.getData());
            // Trims the wrapped array to the sender's limit so stale bytes past the valid data are
            // not written.
            buf.limit(message.getLimit());
            // Positioning at the current file length appends each chunk; the first chunk lands at
            // 0 and later ones follow in arrival order.
            fc.position(gzip.length());
            fc.write(buf);
        } catch (Exception e) {
            // A failed write is only logged; that chunk is lost and the sender is not told.
            log.log(Level.WARNING, "Exception writing log copy " + e + ", " + gzip, e);
        } finally {
            FileHandle.close(handle);
        }
    }

    public void receiveMessage(final CPCLogCopyDoneMessage message) {
        final RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer == null) {
            log.warning("Remote peer is null when receiving CPC log copy DONE message=" + message);
            return;
        }

        final String output = getOutputFilename(remotePeer.getGuid(), message.getLogTimestamp());
        final File gzip = new File(output + GZIP);
        try {
            // With no archive, because no chunk was received or the done message was already
            // handled, nothing happens.
            if (gzip.exists()) {
                FileUtility.gunzip(gzip, new File(output));
                gzip.delete();
                log.info("Done receiving log file: " + output);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception unzipping log copy " + e + ", " + gzip, e);
        }
    }

}
