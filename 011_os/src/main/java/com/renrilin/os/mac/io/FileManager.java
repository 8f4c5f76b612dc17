/*
 * Wraps the Carbon File Manager calls FSGetVolumeInfo, FSGetCatalogInfo and FSSetCatalogInfo
 * through JNIWrapper, using the library object and FSRef path helpers inherited from
 * AMacFileUtility. A single shared instance lists mounted volumes as Volume objects and reads or
 * writes per-file catalog data. A file is first resolved to an FSRef, then a native function fills
 * or consumes an FSCatalogInfo structure whose nested structures mirror the native memory layout
 * member by member. Native status codes are compared against zero (kFSInvalidVolumeRefNum), and
 * failures surface as null, false or the raw status. Private static methods and main exercise
 * these calls from the command line.
 */
package com.renrilin.os.mac.io;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.os.Volume;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.jniwrapper.macosx.cocoa.mactypes.SInt16;
import com.jniwrapper.macosx.cocoa.mactypes.SInt32;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileManager extends AMacFileUtility {
    
    /**
     * Each native call logs its status at FINER level through this logger.
     */
    private static final Logger log = Logger.getLogger(FileManager.class.getName());

    /**
     * Eager singleton; the private constructor below leaves getInstance as the only way to obtain
     * an instance.
     */
    private static final FileManager instance = new FileManager();
    
    /**
     * Zero. Passed as the volume argument in getVolumes, and also used throughout as the success
     * value for every native status check.
     */
    static final short kFSInvalidVolumeRefNum = 0;
    
    /**
     * Status that ends the volume scan in getVolumes once the index runs past the mounted volumes.
     */
    private static final int nsvErr = -35;

    /**
     * Package-visible copy of the gettable bitmap, since CatalogInfoBitmaps itself is private.
     */
    static final int GET_CATALOG_INFO = CatalogInfoBitmaps.kFSCatInfoGettableInfo;

    /**
     * Package-visible copy of the settable bitmap, for the same reason.
     */
    static final int SET_CATALOG_INFO = CatalogInfoBitmaps.kFSCatInfoSettableInfo;

    
    private FileManager() {
    }
    
    public static FileManager getInstance() {
        return instance;
    }
    
    /**
     * FSCatalogInfo is an inner class, so outside callers need an enclosing FileManager; this
     * factory uses the singleton for that.
     */
    public FSCatalogInfo newCatalogInfo() {
        return new FSCatalogInfo();
    }
    
    /**
     * Lists the mounted volumes by calling FSGetVolumeInfo with increasing volume indexes
     * until it reports an error.
     */
    
    public List<Volume> getVolumes() {
        List<Volume> volumes = new ArrayList<Volume>();
        Function f = library.getFunction("FSGetVolumeInfo");
        // The while test reads osErr before any native call, so the first pass runs only because
        // this fresh value equals zero.
        SInt16 osErr = new SInt16();
        // These output buffers are reused for every index; each call overwrites them, and each
        // Volume keeps only the converted name string and root path.
        SInt16 actualVolume = new SInt16();
        HFSUniStr255 volumeName = new HFSUniStr255();
        FSRef rootDirectory = new FSRef();
        int volumeIndex = 0;
        while (osErr.getValue() == kFSInvalidVolumeRefNum) {
            // Incremented before the call, so indexes run 1, 2, 3; with three mounted volumes,
            // indexes 1 to 3 succeed, index 4 returns -35 and the list holds three entries.
            volumeIndex++;
            // Volume 0 makes the lookup go by index, and whichInfo 0 with a null info pointer
            // means only the name and root FSRef are filled.
            f.invoke(osErr, new Parameter[] {
                    new SInt16(kFSInvalidVolumeRefNum), // volume
                    new UInt32(volumeIndex), // volumeIndex
                    new Pointer(actualVolume), // actualVolume
                    new UInt32(), // whichInfo==0 -> ignored
                    new Pointer(null, true), // info==null -> ignored
                    new Pointer(volumeName), // volumeName
                    new Pointer(rootDirectory) // rootDirectory
            });
            log.finer("osErr=" + osErr);
            if (osErr.getValue() == nsvErr) {
                // no more volumes
                break;
            } else if (osErr.getValue() != kFSInvalidVolumeRefNum) {
                break;
            }
            // The root FSRef is turned into a path string by the inherited helper so it can be
            // compared with java.io.File paths.
            String rootPath = getPathFromFSRef(rootDirectory);
            Volume vol = new Volume(volumeName.getUnicodeString(), new File(rootPath));
            volumes.add(vol);
        }
        return volumes;
    }
    
    /**
     * Re-enumerates all volumes on every call and needs an exact File.equals match with a volume
     * root, so a folder inside a volume gives false.
     */
    public boolean isValidVolume(File dir) {
        // compare the root directories of all mounted volumes with this path
        List<Volume> volumes = getVolumes();
        for (Volume volume : volumes) {
            if (volume.getRootDir().equals(dir)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * HFS Plus Catalog Nodes
     * 
     * Each directory and file is called a catalog node. The FSCatalogInfo structure holds the
     * information associated with a catalog node, such as its flags, dates, permissions,
     * Finder info and fork sizes.
     */
    public class FSCatalogInfo extends Structure {
        
        private final UInt16 nodeFlags = new UInt16();
        private final SInt16 volume = new SInt16();

        private final UInt32 parentDirID = new UInt32();
        private final UInt32 nodeID = new UInt32();

        private final UInt8 sharingFlags = new UInt8();
        private final UInt8 userPrivileges = new UInt8();
        private final UInt8 reserved1 = new UInt8();
        private final UInt8 reserved2 = new UInt8();

        private final UTCDateTime createDate = new UTCDateTime();
        private final UTCDateTime contentModDate = new UTCDateTime();
        private final UTCDateTime attributeModDate = new UTCDateTime();

        private final UTCDateTime accessDate = new UTCDateTime();
        private final UTCDateTime backupDate = new UTCDateTime();

        private final FSPermissionInfo permissions = new FSPermissionInfo();
        private final FileInfo finderInfo = new FileInfo();
        private final ExtendedFileInfo extFinderInfo = new ExtendedFileInfo();

        private final UInt64 dataLogicalSize = new UInt64();
        private final UInt64 dataPhysicalSize = new UInt64();

        private final UInt64 rsrcLogicalSize = new UInt64();
        private final UInt64 rsrcPhysicalSize = new UInt64();

        private final UInt32 valence = new UInt32();
        private final UInt32 textEncodingHint = new UInt32();
        
        public FSCatalogInfo() {
            // The order given to init sets the native memory layout; adding, removing or
            // reordering entries shifts every later offset and garbles what FSGetCatalogInfo
            // writes and FSSetCatalogInfo reads.
            super.init(new Parameter[] {
                    nodeFlags, volume,  
                    parentDirID, nodeID, 
                    sharingFlags, userPrivileges,  
                    reserved1, reserved2,  
                    createDate, contentModDate, attributeModDate,     
                    accessDate, backupDate,  
                    permissions, finderInfo, extFinderInfo,  
                    dataLogicalSize, dataPhysicalSize, rsrcLogicalSize, rsrcPhysicalSize,   
                    valence, textEncodingHint   
            });
        }
        public int getNodeFlags() {
            // The unsigned 16-bit value fits in an int without loss of sign.
            return (int)nodeFlags.getValue();
        }
        public void setNodeFlags(long value) {
            nodeFlags.setValue(value);
        }
        public boolean isLocked() {
            // Tests only bit 0x0001 of nodeFlags; other flag bits do not matter.
            return (getNodeFlags() & NodeFlags.kFSNodeLockedMask) != 0;
        }
        public void setLocked(boolean locked) {
            // Read-modify-write keeps all other flag bits intact: flags 0x0003 unlocked become
            // 0x0002, and flags 0x0002 locked become 0x0003.
            int nodeFlags = getNodeFlags();
            if (locked) {
                nodeFlags |= NodeFlags.kFSNodeLockedMask;
            } else {
                nodeFlags &= ~NodeFlags.kFSNodeLockedMask;
            }
            setNodeFlags(nodeFlags);
        }
        public long getParentDirID() {
            return parentDirID.getValue();
        }
        public long getNodeID() {
            return nodeID.getValue();
        }
        public short getSharingFlags() {
            // Widening the unsigned byte to short keeps values 128 to 255 positive.
            return (short)sharingFlags.getValue();
        }
        public short getUserPrivileges() {
            return (short)userPrivileges.getValue();
        }
        public Date getCreateDate() {
            // Conversion from the native 64-bit time value is done by the inherited helper; the
            // same applies to every date getter below.
            return getDateFromUTCDateTime(createDate);
        }
        public void setCreateDate(Date date) {
            // Builds a temporary UTCDateTime and copies its 64-bit value in, so the member object
            // registered with init stays in place; the other date setters work the same way.
            createDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }
        public Date getContentModDate() {
            return getDateFromUTCDateTime(contentModDate);
        }
        public void setContentModDate(Date date) {
            contentModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }
        public Date getAttributeModDate() {
            return getDateFromUTCDateTime(attributeModDate);
        }
        public void setAttributeModDate(Date date) {
            attributeModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }
        public Date getAccessDate() {
            return getDateFromUTCDateTime(accessDate);
        }
        public void setAccessDate(Date date) {
            accessDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }
        public Date getBackupDate() {
            return getDateFromUTCDateTime(backupDate);
        }
        public void setBackupDate(Date date) {
            backupDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }
        public FSPermissionInfo getPermissions() {
            // Returns the nested structure itself, so edits made through it change this catalog
            // info before it is written back.
            return permissions;
        }
        public FileInfo getFinderInfo() {
            return finderInfo;
        }
        public long getDataLogicalSize() {
            // The fork sizes have no setters; they are only filled by FSGetCatalogInfo, and
            // kFSCatInfoDataSizes and kFSCatInfoRsrcSizes are outside the settable mask.
            return dataLogicalSize.getValue();
        }
        public long getDataPhysicalSize() {
            return dataPhysicalSize.getValue();
        }
        public long getRsrcLogicalSize() {
            return rsrcLogicalSize.getValue();
        }
        public long getRsrcPhysicalSize() {
            return rsrcPhysicalSize.getValue();
        }
        /**
         * Leaves out volume, the reserved bytes, extFinderInfo, valence and textEncodingHint; each
         * date is converted on the fly.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FSCatalogInfo[");
            buffer.append("nodeFlags = ").append(getNodeFlags());
            buffer.append(", parentDirID = ").append(getParentDirID());
            buffer.append(", nodeID = ").append(getNodeID());
            buffer.append(", sharingFlags = ").append(getSharingFlags());
            buffer.append(", userPrivileges = ").append(getUserPrivileges());
            buffer.append(", createDate = ").append(getCreateDate());
            buffer.append(", contentModDate = ").append(getContentModDate());
            buffer.append(", attributeModDate = ").append(getAttributeModDate());
            buffer.append(", accessDate = ").append(getAccessDate());
            buffer.append(", backupDate = ").append(getBackupDate());
            buffer.append(", permissions = ").append(getPermissions());
            buffer.append(", finderInfo = ").append(getFinderInfo());
            buffer.append(", dataLogicalSize = ").append(getDataLogicalSize());
            buffer.append(", dataPhysicalSize = ").append(getDataPhysicalSize());
            buffer.append(", rsrcLogicalSize = ").append(getRsrcLogicalSize());
            buffer.append(", rsrcPhysicalSize = ").append(getRsrcPhysicalSize());
            buffer.append("]");
            return buffer.toString();
        }

    }
    private interface NodeFlags {
        /**
         * Bit 0 of nodeFlags, used by FSCatalogInfo.isLocked and setLocked.
         */
        int kFSNodeLockedMask       = 0x0001;           // file is locked
    }
    private interface CatalogInfoBitmaps {
        // /System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/CarbonCore.framework/Versions/A/Headers/Files.h
        int kFSCatInfoNone              = 0x00000000;
        
        // text encoding hint for a file/directory name
        int kFSCatInfoTextEncoding      = 0x00000001;

        // FSCatalogInfo.nodeFlags
        int kFSCatInfoNodeFlags         = 0x00000002;
        int kFSCatInfoVolume            = 0x00000004; // FSCatalogInfo.volume
        int kFSCatInfoParentDirID       = 0x00000008; // FSCatalogInfo.parentDirID
        int kFSCatInfoNodeID            = 0x00000010; // FSCatalogInfo.nodeID
        int kFSCatInfoCreateDate        = 0x00000020; // FSCatalogInfo.createDate
        int kFSCatInfoContentMod        = 0x00000040; // FSCatalogInfo.contentModDate
        int kFSCatInfoAttrMod           = 0x00000080; // FSCatalogInfo.attributeModDate
        int kFSCatInfoAccessDate        = 0x00000100; // FSCatalogInfo.accessDate
        /**
         * The five date bits 0x20 to 0x200 sum to kFSCatInfoAllDates = 0x3E0; the settable mask
         * 0x1FE3 is this plus 0x1C00 (permissions and both Finder infos) plus 0x3 (text encoding
         * and node flags).
         */
        int kFSCatInfoBackupDate        = 0x00000200; // FSCatalogInfo.backupDate
        int kFSCatInfoPermissions       = 0x00000400; // FSCatalogInfo.permissions
        int kFSCatInfoFinderInfo        = 0x00000800; // FSCatalogInfo.finderInfo
        int kFSCatInfoFinderXInfo       = 0x00001000; // FSCatalogInfo.extFinderInfo
        int kFSCatInfoValence           = 0x00002000; // FSCatalogInfo.valence
        int kFSCatInfoDataSizes         = 0x00004000; // FSCatalogInfo.dataLogical & FSCatalogInfo.dataPhysical
        int kFSCatInfoRsrcSizes         = 0x00008000; // FSCatalogInfo.rsrcLogical & FSCatalogInfo. rsrcPhysical

        /**
         * This bit and kFSCatInfoUserPrivs fall inside the gettable mask 0x0003FFFF, so
         * getCatalogInfo asks for them; 0x00080000 and 0x00100000 lie above it.
         */
        int kFSCatInfoSharingFlags      = 0x00010000;
        int kFSCatInfoUserPrivs         = 0x00020000;
        int kFSCatInfoUserAccess        = 0x00080000;
        /**
         * setCatalogInfoOwnership sends this bit as the whole whichInfo bitmap.
         */
        int kFSCatInfoSetOwnership      = 0x00100000;

        // Group of time related bits
        int kFSCatInfoAllDates          = kFSCatInfoCreateDate |
            kFSCatInfoContentMod |
            kFSCatInfoAttrMod |
            kFSCatInfoAccessDate |
            kFSCatInfoBackupDate;

        // Group of bits that can be retrieved for a node
        int kFSCatInfoGettableInfo      = 0x0003FFFF;

        // Group of bits that can be set for a node
        int kFSCatInfoSettableInfo      = 0x00001FE3;

        /**
         * The bitwise complement of the gettable mask 0x0003FFFF.
         */
        int kFSCatInfoReserved          = 0xFFFC0000;
    }


    public class FSPermissionInfo extends Structure {
        
        // struct FSPermissionInfo {
        //       UInt32              userID;
        //       UInt32              groupID;
        //       UInt8               reserved1;
        //       UInt8               userAccess;
        //       UInt16              mode;
        //       UInt32              reserved2;
        // };
        
        private final UInt32 userID = new UInt32();
        private final UInt32 groupID = new UInt32();
        
        private final UInt8 reserved1 = new UInt8();
        private final UInt8 userAccess = new UInt8();
        private final UInt16 mode = new UInt16(); // S_ permission constants

        private final UInt32 reserved2 = new UInt32();
        
        /**
         * The init order matches the native struct layout shown above; the two reserved members
         * exist only to keep later offsets right.
         */
        public FSPermissionInfo() {
            super.init(new Parameter[] {
                userID, groupID,
                reserved1, userAccess,
                mode,
                reserved2,
            });
        }
        
        public long getUserID() {
            return userID.getValue();
        }
        public void setUserId(long id) {
            userID.setValue(id);
        }
        public long getGroupID() {
            return groupID.getValue();
        }
        public void setGroupId(long id) {
            groupID.setValue(id);
        }
        public short getUserAccess() {
            // The unsigned byte is widened to short so values above 127 stay positive.
            return (short)userAccess.getValue();
        }
        public void setUserAccess(short value) {
            userAccess.setValue(value);
        }
        public int getMode() {
            return (int)mode.getValue();
        }
        public void setMode(int mode) {
            this.mode.setValue(mode);
        }
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FSPermissionInfo[");
            buffer.append("userID = ").append(getUserID());
            buffer.append(", groupID = ").append(getGroupID());
            buffer.append(", userAccess = ").append(getUserAccess());
            buffer.append(", mode = ").append(getMode());
            buffer.append("]");
            return buffer.toString();
        }
    }
    
    /**
     * Finder info block inside FSCatalogInfo, registered in native order: type, creator, flags,
     * location, reserved.
     */
    public class FileInfo extends Structure {
        
        private final UInt32 fileType = new UInt32();
        private final UInt32 fileCreator = new UInt32();
        private final UInt16 finderFlags = new UInt16();

        /**
         * Nested structure taking two 16-bit slots between finderFlags and reservedField.
         */
        private final Point location = new Point();
        private final UInt16 reservedField = new UInt16();

        public FileInfo() {
            super.init(new Parameter[] {
                fileType,
                fileCreator,
                finderFlags,
                location,
                reservedField
            });
        }
        public long getFileType() {
            return fileType.getValue();
        }
        public void setFileType(long value) {
            fileType.setValue(value);
        }
        public long getFileCreator() {
            return fileCreator.getValue();
        }
        public void setFileCreator(long value) {
            fileCreator.setValue(value);
        }
        public int getFinderFlags() {
            return (int)finderFlags.getValue();
        }
        public void setFinderFlags(int value) {
            finderFlags.setValue(value);
        }
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FileInfo[");
            buffer.append("fileType = ").append(getFileType());
            buffer.append(", fileCreator = ").append(getFileCreator());
            buffer.append(", finderFlags = ").append(getFinderFlags());
            buffer.append("]");
            return buffer.toString();
        }
    }
    
    /**
     * Two 16-bit coordinates, v first and then h; swapping the init order would swap what the
     * native side sees.
     */
    private class Point extends Structure {
        private final ShortInt v = new ShortInt();
        private final ShortInt h = new ShortInt();
        public Point() {
            super.init(new Parameter[] {
                v, h
            });
        }
    }
    
    public class ExtendedFileInfo extends Structure {
        
        // struct ExtendedFileInfo {
        //      short               reserved1[4];
        //      UInt16              extendedFinderFlags;
        //      SInt16              reserved2;
        //      SInt32              putAwayFolderID;
        // };

        private final PrimitiveArray reserved1 = new PrimitiveArray(new SInt16(), 4);
        /**
         * Together with the four-element reserved1 array and reserved2, these members give
         * putAwayFolderID its native offset.
         */
        private final UInt16 extendedFinderFlags = new UInt16();
        private final SInt16 reserved2 = new SInt16();
        private final SInt32 putAwayFolderID = new SInt32();

        public ExtendedFileInfo() {
            super.init(new Parameter[] {
                reserved1,
                extendedFinderFlags,
                reserved2,
                putAwayFolderID
            });
        }
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ExtendedFileInfo[");
            // Appends the wrapper objects themselves, so the output depends on their own toString.
            buffer.append("reserved1 = ").append(reserved1);
            buffer.append(", extendedFinderFlags = ").append(extendedFinderFlags);
            buffer.append(", reserved2 = ").append(reserved2);
            buffer.append(", putAwayFolderID = ").append(putAwayFolderID);
            buffer.append("]");
            return buffer.toString();
        }
    }
    
    /**
     * @param file the file to lock or unlock
     * @param locked the wanted locked state
     * @return true if the locked state of the file was changed
     */
    
    public boolean setLocked(File file, boolean locked) {
        // Reads the current catalog info first, and writes only when the flag has to change; a
        // missing file or one already in the wanted state returns false with no native write.
        boolean changed = false;
        FSCatalogInfo info = getCatalogInfo(file);
        if (info != null && info.isLocked() != locked) {
            // The result is true only when setCatalogInfo reports success.
            info.setLocked(locked);
            // Writes back with the full settable bitmap, so dates, permissions and Finder info
            // read a moment earlier are sent back as well; only a zero status counts as a change.
            changed = setCatalogInfo(file, info) == kFSInvalidVolumeRefNum;
        }
        return changed;
    }
    
    public FSCatalogInfo getCatalogInfo(File file) {
        Function f = library.getFunction("FSGetCatalogInfo");
        SInt16 osErr = new SInt16();
        FSRef fsRef = super.getFSRef(file);
        // getFSRef gives null for a path it cannot resolve, so no native call is made.
        if (fsRef == null) {
            // file does not exist
            return null;
        }
        // Asks for every gettable field (0x0003FFFF) so one call fills the whole structure for
        // later edits and write-back.
        UInt32 whichInfo = new UInt32(CatalogInfoBitmaps.kFSCatInfoGettableInfo);
        FSCatalogInfo fsCatalogInfo = new FSCatalogInfo();
        // The three null pointers leave the optional outputs of FSGetCatalogInfo unrequested.
        f.invoke(osErr, new Parameter[] {
                new Pointer(fsRef),
                whichInfo,
                new Pointer(fsCatalogInfo),
                new Pointer(null, true), // no output
                new Pointer(null, true), // no output
                new Pointer(null, true)  // no output
        });
        // null is returned when the file could not be resolved or the call reported an error.
        log.finer("osErr=" + osErr);
        // On any nonzero status the partly filled structure is discarded.
        if (osErr.getValue() != kFSInvalidVolumeRefNum) {
            return null;
        }
        return fsCatalogInfo;
    }

    /**
     * Applies all settable fields; the caller should change only fields in the settable mask.
     */
    public long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo) {
        return setCatalogInfo(file, fsCatalogInfo, false);
    }    
    
    /**
     * Applies only the ownership bit, so the same structure can copy owner and group separately
     * from the other fields.
     */
    public long setCatalogInfoOwnership(File file, FSCatalogInfo fsCatalogInfo) {
        return setCatalogInfo(file, fsCatalogInfo, true);
    }    

    /**
     * @param file the file that will be updated; this file is resolved
     *  immediately into a FSRef and any further rename/move will affect 
     *  subsequent calls to this method
     * @param fsCatalogInfo the data to set
     * @param ownership if true, then only the ownership of the file will be taken into account
     *  if false, then all settable data will be set (but it assumes that only settable data
     *  difers from the old one
     * @return the OSErr of FSSetCatalogInfo, or -1 if the file could not be resolved
     */
    private long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo, boolean ownership) {
        Function f = library.getFunction("FSSetCatalogInfo");
        SInt16 osErr = new SInt16();
        // The FSRef is resolved now, so the write affects whatever node the path names at the
        // moment of this call.
        FSRef fsRef = super.getFSRef(file);
        if (fsRef != null) {
            // For example, ownership=false sends 0x00001FE3 and ownership=true sends 0x00100000.
            UInt32 whichInfo = new UInt32(
                    ownership ? CatalogInfoBitmaps.kFSCatInfoSetOwnership : CatalogInfoBitmaps.kFSCatInfoSettableInfo);
            f.invoke(osErr, new Parameter[] {
                    new Pointer(fsRef),
                    whichInfo,
                    new Pointer(fsCatalogInfo)
            });
            log.finer("osErr=" + osErr);
            return osErr.getValue();
        } 
        // Returned without any native call when getFSRef gives null.
        return -1;
    }

    /**
     * Round-trips two paths through getFSRef and getPathFromFSRef, one with non-ASCII characters,
     * then copies the second file and gives the copy its catalog info.
     */
    private static void test() throws Exception {

        FileManager fm = FileManager.getInstance();

        String filename = "/FileManager-test/test.pdf";
        File file = new File(filename);
        System.out.println("exists=" + file.exists());
        FSRef fsRef = fm.getFSRef(file);
        String path = fm.getPathFromFSRef(fsRef);
        System.out.println("path=" + path);

        String filename1 = "/FileManager-test/åäö.zip";
        File file1 = new File(filename1);
        System.out.println("exists=" + file1.exists());
        FSRef fsRef1 = fm.getFSRef(file1);
        String path1 = fm.getPathFromFSRef(fsRef1);
        System.out.println("path=" + path1);

        // The copy's path is built from file1 via FileUtility.prepend with a fixed prefix, so each
        // run targets the same copy path.
        File copy = new File(FileUtility.prepend(file1, "FileManager-copy."));

        FSCatalogInfo fsCatalogInfo = fm.getCatalogInfo(file1);
        System.out.println(file1 + ";" + fsCatalogInfo);
        System.out.println("nodeId=" + fsCatalogInfo.getNodeID());
        System.out.println("parentDirID=" + fsCatalogInfo.getParentDirID());
        System.out.println("sharingFlags=" + fsCatalogInfo.getSharingFlags());
        System.out.println("userID=" + fsCatalogInfo.getPermissions().getUserID());
        System.out.println("groupID=" + fsCatalogInfo.getPermissions().getGroupID());
        System.out.println("mode=" + fsCatalogInfo.getPermissions().getMode());
        System.out.println("createDate=" + fsCatalogInfo.getCreateDate());
        System.out.println("modDate=" + fsCatalogInfo.getContentModDate());
        // setCatalogInfo copies nodeFlags, so a copy of a locked source ends up locked and must be
        // unlocked before delete can remove it.
        if (copy.exists()) {
            // unlock the old copy so it can be deleted
            System.out.println("setLocked on copy (false): ok=" + fm.setLocked(copy, false));
            copy.delete();
        }

        // TESTS

        System.out.println("copy=" + copy);
        if (file1.isDirectory()) {
            copy.mkdir();
        } else {
            FileUtility.copyFile(file1, copy);
        }

        // test setCatalogInfoOwnership() and setCatalogInfo()
        fm.setCatalogInfoOwnership(copy, fsCatalogInfo);
        fm.setCatalogInfo(copy, fsCatalogInfo);

        // Reads the copy back so the printed values show which fields actually took effect.
        fsCatalogInfo = fm.getCatalogInfo(copy);
        System.out.println(copy + "; " + fsCatalogInfo);
    }

    private static void testValid(File dir) {
        // Reports whether dir equals the root of a currently mounted volume.
        boolean valid = FileManager.getInstance().isValidVolume(dir);
        log.info(dir + " is valid? " + valid);
    }
    private static void testVolumeInfo() {
        FileManager fm = FileManager.getInstance();
        List<Volume> volumes = fm.getVolumes();
        log.info("volumes=" + volumes);
        // Each result depends on which volumes are mounted and on the exact root paths that
        // getVolumes returns.
        testValid(new File("/"));
        testValid(new File("/A"));
        testValid(new File("/Volumes/USB"));
        testValid(new File("/Volumes/USB 1"));
    }
    
    public static void main(String argv[]) throws Exception {
        // Logging starts at FINE, so the per-call FINER status lines are below this level.
        Format42.start(Level.FINE);
        // The relative library path is resolved against the working directory, so main expects to
        // run from a sibling of the jniwrap project.
        DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
        testVolumeInfo();
    }

}
