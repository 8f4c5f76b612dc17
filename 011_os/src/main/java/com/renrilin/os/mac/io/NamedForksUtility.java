/*
 * Lists, creates, opens, reads, writes and closes the named forks of a Mac file by calling the
 * File Manager functions FSIterateForks, FSCreateFork, FSOpenFork, FSReadFork, FSWriteFork and
 * FSCloseFork through JNIWrapper, looking each one up by name on the inherited library.
 * getNamedForks builds NamedFork objects that carry the FSRef, the fork name and the logical size.
 * openFork stores the returned fork reference number back into the NamedFork. readFork, writeFork
 * and closeFork read that number, so a fork must be opened before it is read or written and closed
 * afterwards. OSErr results are logged rather than thrown.
 */
package com.renrilin.os.mac.io;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Function;
import com.jniwrapper.Int16;
import com.jniwrapper.Int64;
import com.jniwrapper.Int8;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NamedForksUtility extends AMacFileUtility {

    private static final Logger         log      = Logger.getLogger(NamedForksUtility.class.getName());

    /**
     * Eagerly created shared instance; the constructor is private, so callers outside this class
     * go through getInstance.
     */
    private final static NamedForksUtility instance = new NamedForksUtility();

    private NamedForksUtility() {
    }

    public static NamedForksUtility getInstance() {
        return instance;
    }

    /**
     * 
     * <pre>
     * extern OSErr FSIterateForks(
     *          const FSRefPtr ref, 
     *          CatPositionRec *forkIterator, 
     *          HFSUniStr255 *forkName, 
     *          UInt64 *forkSize, 
     *          UInt64 *physicalSize);
     *         
     * class CatPositionRec -> {
     *         SInt32 initialize;
     *         SInt16 priv[6];
     * }
     * </pre>
     */
    public List<NamedFork> getNamedForks(File file) {
        List<NamedFork> namedForks = new ArrayList<NamedFork>();
        // A null FSRef returns an empty list rather than raising an error.
        AMacFileUtility.FSRef fsref = getFSRef(file);
        if (fsref == null)
            return namedForks;

        // Output holder for the OSErr that the native call returns; it is read after each invoke
        // to decide whether the loop goes on.
        Function fsIterateForks = library.getFunction("FSIterateForks");
        Int16 osErr = new Int16();
        // The one iterator record is passed on every call, so FSIterateForks keeps its position in
        // it between calls; its fields start at zero, which starts the iteration at the first
        // fork.
        CatPositionRec forkIterartor = new CatPositionRec();
        Pointer forkIterartorPtr = new Pointer(forkIterartor);

        do {
            // New output buffers on each pass keep one fork's name and sizes from carrying over
            // into the next.
            HFSUniStr255 forkName255 = new HFSUniStr255();
            Int64 forkSize = new Int64();
            Int64 forkPhysicalSize = new Int64();
            fsIterateForks.invoke(osErr, new Parameter[] {
                    new Pointer(fsref),
                    forkIterartorPtr,
                    new Pointer(forkName255),
                    new Pointer(forkSize),
                    new Pointer(forkPhysicalSize) });

            // The loop repeats only while osErr is 0. Both -1417 and any other nonzero code end it
            // after this pass.
            if (osErr.getValue() != -1417L) { // -1417 (errFSNoMoreItems) marks the end of the iteration
                // Did not reach the end of the iteration yet...
                String forkName = forkName255.getUnicodeString();
                log.fine("osErr=" + osErr + ", forkName=" + forkName + ", forkSize=" + forkSize.getValue() + ", forkName255.len=" + forkName255.length());
                log.fine("namedFork.length=" + forkName.length());
                // Forks with an empty name are skipped. Only the logical forkSize becomes the
                // NamedFork length; the physical size is fetched but not kept.
                if (LangUtils.hasValue(forkName)) {
                    // This is a named fork
                    namedForks.add(new NamedFork(fsref, forkName, forkSize.getValue()));
                }
            }

        } while (osErr.getValue() == 0);

        return namedForks;
    }

    /**
     * 
     * <pre>
     * extern OSErr FSCreateFork (
     * 	        const FSRef *ref, 
     * 	        ByteCount forkNameLength, 
     * 	        const HFSUniChar *forkName
     * 	        );
     * </pre>
     */
    public void createFork(NamedFork namedFork) {
        // The name length passed in is the Java char count, that is, UTF-16 units. The NamedFork
        // is not changed, so its openForkRefNum stays as it was.
        Function fsCreateFork = library.getFunction("FSCreateFork");
        Int16 osErr = new Int16();
        String forkName = namedFork.getForkName();
        fsCreateFork.invoke(osErr, new Parameter[] {
                new Pointer(namedFork.getFsRef()),
                new UInt32(forkName.length()),
                new Pointer(new UnicodeString(forkName)) });
        log.fine("osErr=" + osErr);
    }

    /**
     * <pre>
     * extern OSErr FSOpenFork(
     * 		const FSRef *ref, 
     * 		UniCharCount forkNameLength, 
     * 		const HFSUniChar *forkName, 
     * 		SInt8 permissions, 
     * 		SInt16 *forkRefNum);
     *         
     * enum {
     * 	fsCurPerm			= 0x00,		// read/write permission is determined by the Access Permission
     * 	fsRdPerm			= 0x01,		// open file for reading only
     * 	fsWrPerm			= 0x02,		// open file for writing only
     * 	fsRdWrPerm			= 0x03,		// open file for reading and writing
     * 	fsRdWrShPerm			= 0x04,		// open file for reading and writing; allow shared permissions
     * 	fsRdDenyPerm			= 0x10,		// deny others read permission
     * 	fsWrDenyPerm			= 0x20		// deny others write permission
     * };
     * </pre>
     */
    public void openFork(NamedFork namedFork, boolean readOnly) {
        Function fsOpenFork = library.getFunction("FSOpenFork");
        Int16 osErr = new Int16();
        Int16 forkRefNum = new Int16();
        String forkName = namedFork.getForkName();
        fsOpenFork.invoke(osErr, new Parameter[] {
                new Pointer(namedFork.getFsRef()),
                new UInt32(forkName.length()),
                new Pointer(new UnicodeString(forkName)),
                new Int8(readOnly ? FileAccessPermission.fsRdPerm : FileAccessPermission.fsRdWrPerm),
                new Pointer(forkRefNum) });
        log.fine("osErr=" + osErr + ", forkRefNum=" + forkRefNum);
        // The reference number is stored only when osErr is 0. On failure the NamedFork keeps its
        // earlier value, which is 0 for a newly built one.
        if (osErr.getValue() == 0) {
            namedFork.setOpenForkRefNum((short) forkRefNum.getValue());
        }
    }

    /**
     * 
     * <pre>
     * extern OSErr FSReadFork(
     * 		SInt16 forkRefNum, 
     * 		FSIOPosMode positionMode, //   enum   fsAtMark = 0,fsFromStart = 1,fsFromLEOF = 2,fsFromMark = 3,
     * 		SInt64 positionOffset, 
     * 		ByteCount requestCount, 
     * 		void *buffer, 
     * 		ByteCount *actualCount);
     * </pre>
     */
    public byte[] readFork(NamedFork namedFork) {
        Function fsReadFork = library.getFunction("FSReadFork");
        Int16 osErr = new Int16();

        // The buffer is sized from the length recorded during iteration and cast to int. The whole
        // fork is then requested in one call from offset 0 (fsFromStart). For example, length 286
        // gives a 286-byte buffer and requestCount 286.
        PrimitiveArray data = new PrimitiveArray(new byte[(int) namedFork.getLength()]);
        UInt32 actualCount = new UInt32();
        fsReadFork.invoke(osErr, new Parameter[] {
                new Int16(namedFork.getOpenForkRefNum()),
                new UInt16(PositionMode.fsFromStart),
                new Int64(0),
                new UInt32(namedFork.getLength()),
                new Pointer(data),
                new Pointer(actualCount) });
        log.fine("osErr=" + osErr + ", actualCount=" + actualCount);

        // Any count other than the full length, a short read included, gives an empty array
        // instead of partial data. A fork whose length is 0 also yields an empty array.
        if (actualCount.getValue() != namedFork.getLength()) {
            log.warning("Error reading named fork data! - namedFork=" + namedFork);
            return new byte[0];
        }

        return data.getBytes();
    }

    /**
     * 
     * <pre>
     * extern OSErr FSWriteFork(
     * 		SInt16 forkRefNum, 
     * 		FSIOPosMode positionMode, //   enum   fsAtMark = 0,fsFromStart = 1,fsFromLEOF = 2,fsFromMark = 3,
     * 		SInt64 positionOffset, 
     * 		ByteCount requestCount, 
     * 		const void *buffer, 
     * 		ByteCount *actualCount);
     * </pre>
     */
    public void writeFork(NamedFork namedFork, byte[] data) {
        Function fsWriteFork = library.getFunction("FSWriteFork");
        Int16 osErr = new Int16();
        UInt32 actualCount = new UInt32();
        // The whole array is written in one call, starting at offset 0 of the open fork.
        int requestCount = data.length;
        fsWriteFork.invoke(osErr, new Parameter[] {
                new Int16(namedFork.getOpenForkRefNum()),
                new UInt16(PositionMode.fsFromStart),
                new Int64(0),
                new UInt32(requestCount),
                new Pointer(new PrimitiveArray(data)),
                new Pointer(actualCount) });
        log.fine("osErr=" + osErr + ", actualCount=" + actualCount);

        // A short write is only logged, and the method returns normally in every case.
        if (actualCount.getValue() != requestCount) {
            log.warning("Error writing named fork data! - namedFork=" + namedFork);
        }
    }

    /**
     * 
     * <pre>
     * extern OSErr FSCloseFork(SInt16 forkRefNum);
     * </pre>
     */
    public void closeFork(NamedFork namedFork) {
        Function fsCloseFork = library.getFunction("FSCloseFork");
        Int16 osErr = new Int16();
        // openForkRefNum is not reset after closing, so the NamedFork still holds the number of
        // the closed fork.
        fsCloseFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()) });
        log.fine("osErr=" + osErr);
    }

    /**
     * <code>
     * typedef struct
     * CatPositionRec {
     * SInt32    initialize;        // reserved
     * SInt16    priv[6];        // reserved
     * }
     * CatPositionRec;
     * </code>
     */
    private static class CatPositionRec extends Structure {

        private final LongInt            initialize = new LongInt(0);
        private final PrimitiveArray priv       = new PrimitiveArray(new ShortInt(), 6);

        public CatPositionRec() {
            // The fields are registered in C declaration order: a 32-bit initialize followed by
            // six 16-bit reserved words. JNIWrapper lays the memory out in this order, so the
            // order has to match the native struct.
            super.init(new Parameter[] { initialize, priv });
        }
    }

    /**
     * Fork handle. fsRef, forkName and length are fixed at construction, and openForkRefNum is the
     * only mutable state, set by openFork.
     */
    public static class NamedFork {

        private final AMacFileUtility.FSRef fsRef;
        private final String          forkName;
        private final long            length;
        /**
         * Stays 0 until a successful openFork stores the native reference number.
         */
        private              short         openForkRefNum;

        public NamedFork(AMacFileUtility.FSRef fsRef, String forkName, long length) {
            this.fsRef = fsRef;
            this.forkName = forkName;
            this.length = length;
        }

        public AMacFileUtility.FSRef getFsRef() {
            return fsRef;
        }

        public String getForkName() {
            return forkName;
        }

        public long getLength() {
            return length;
        }

        public short getOpenForkRefNum() {
            return openForkRefNum;
        }

        public void setOpenForkRefNum(short openForkRefNum) {
            this.openForkRefNum = openForkRefNum;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("NamedFork[");
            buffer.append("fsRef = ").append(fsRef);
            buffer.append(", forkName = ").append(forkName);
            buffer.append(", length = ").append(length);
            buffer.append(", openForkRefNum = ").append(openForkRefNum);
            buffer.append("]");
            return buffer.toString();
        }
    }
    
    /* ------------- testing code --------------------------------- */

    public static void main(String[] args) throws Exception {
        Format42.start(Level.FINER);
        // Adds the JNIWrapper native library directory, relative to the working directory, before
        // any native function is looked up.
        DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
        testCreateFork(new File("/tmp/test.txt"));
    }

    static void testCreateFork(File file) throws Exception {

        NamedForksUtility util = new NamedForksUtility();
        FSRef fsRef = util.getFSRef(file);
        // Length 0 is only a placeholder here. writeFork sizes its request from the data array,
        // not from this field.
        NamedFork testFork = new NamedFork(fsRef, "test", 0);
        util.createFork(testFork);
        
        List<NamedFork> namedForks = util.getNamedForks(file);
        log.info("orig: namedForks=" + namedForks);
        
        // Opens the fork for read and write, then writes the 9 bytes of "test data" at offset 0
        // and closes it.
        util.openFork(testFork, false);
        util.writeFork(testFork, "test data".getBytes());
        util.closeFork(testFork);
    }

    static void testGetForks(File file) throws Exception {

        NamedForksUtility util = new NamedForksUtility();
        List<NamedFork> namedForks = util.getNamedForks(file);
        log.info("orig: namedForks=" + namedForks);
    }

    /**
     * Manual copy test. It reads the first named fork of the original and writes its bytes into
     * the first named fork of the copy. If either file has no named fork, get(0) throws
     * IndexOutOfBoundsException.
     */
    static void testCopy() throws Exception {
        File orig = new File("/tmp/test.txt alias");
        File copy = new File("/tmp/copy-test.txt alias");
        FileUtility.copyFile(orig, copy);

        NamedForksUtility util = new NamedForksUtility();

        List<NamedFork> namedForks = util.getNamedForks(orig);
        log.info("orig: namedForks=" + namedForks);

        NamedFork namedFork = namedForks.get(0);
        util.openFork(namedFork, true);
        byte[] data = util.readFork(namedFork);
        util.closeFork(namedFork);

        namedForks = util.getNamedForks(copy);
        log.info("copy: namedForks=" + namedForks);

        namedFork = namedForks.get(0);
        util.openFork(namedFork, false);
        util.writeFork(namedFork, data);
        util.closeFork(namedFork);
    }

    static void testRegularCopy() throws Exception {
        FileUtility.copyFile(new File("/tmp/test.txt"), new File("/tmp/copy-test.txt"));
        // Reaches the resource fork through the macOS "..namedfork/rsrc" path suffix, so ordinary
        // file copying moves its bytes without the native fork calls.
        FileUtility.copyFile(new File("/tmp/test.txt/..namedfork/rsrc"), new File("/tmp/copy-test.txt/..namedfork/rsrc"));
    }

    /**
     * Mirrors the FSOpenFork permission enum. Only fsRdPerm and fsRdWrPerm are used in this class.
     */
    private interface FileAccessPermission {
        byte fsCurPerm     = 0x00;
        byte fsRdPerm      = 0x01;
        byte fsWrPerm      = 0x02;
        byte fsRdWrPerm    = 0x03;
        byte fsRdWrShPerm  = 0x04;
        byte fsRdDenyPerm  = 0x10;
        byte fsWrDenyPerm  = 0x20;
    }

    /**
     * Mirrors the FSIOPosMode enum. Only fsFromStart is used here, by readFork and writeFork.
     */
    private interface PositionMode {
        int fsAtMark         = 0;
        int fsFromStart      = 1;
        int fsFromLEOF       = 2;
        int fsFromMark       = 3;
    }
}
