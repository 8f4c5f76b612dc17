/*
 * Calls the Spotlight MDQuery and MDItem functions and Core Foundation helpers in the Carbon
 * framework through JNIWrapper, from one lazily created instance. A query runs as createQuery,
 * then setSearchScope, then executeQuery, after which results are read with getResultCount and
 * getResultAtIndex. Single files are read through getMDItemForPath and getActualAttributeValue.
 * Java strings become CFStrings via getCFStringRef. Returned CF values are turned back into Java
 * objects by comparing their type id with the string and date ids cached at construction. Several
 * create and copy results are released with CFRelease once read.
 */
package com.renrilin.os.mac.spotlight;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;
import com.renrilin.os.mac.util.MacStringUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.jniwrapper.Bool;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeChar;
import com.jniwrapper.UnicodeString;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access to the Spotlight metadata (MDQuery / MDItem) functions of the Carbon framework.
 */
public class Spotlight {

    private static final Logger log = Logger.getLogger(Spotlight.class.getName());
    /**
     * ps with these flags lists the command name of every process, which isSpotlightAvailable
     * scans for mds.
     */
    private static final String[] PS_COMMAND = new String[] { "ps", "-axco", "command" };

    private final Library library;
    /**
     * The CFString and CFDate type ids are fetched once in the constructor and compared against in
     * getActualValue.
     */
    private final int stringTypeId;
    private final int dateTypeId;
    /**
     * Reference instant set in the constructor and added to every converted CFDate offset.
     */
    private Date absDate;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile Spotlight instance = null;
    /**
     * Held only while the first instance is being created.
     */
    private static final Object[] monitor = new Object[0];

    /**
     * The constructor already calls into the loaded library to fetch type ids, so the first
     * getInstance call needs the Carbon framework to be loadable.
     */
    private Spotlight() {
        library = new Library("/System/Library/Frameworks/Carbon.framework/Carbon");
        stringTypeId = getStringTypeId();
        dateTypeId = getDateTypeId();
        try {
            // CFDate absolute times are relative to 00:00:00 GMT Jan 1, 2001
            absDate = Time.parseDateFromString("yyyy-MM-dd Z", "2001-01-01 -0000");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the instance exists, this is an unsynchronized fast path. The second null check inside
     * the lock stops two threads racing on the first call from building two instances.
     */
    public static Spotlight getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                if (instance == null) {
                    instance = new Spotlight();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the ref filled in by MDQueryCreate. The three null pointers select the default
     * allocator and no value listing. Nothing runs until setSearchScope and executeQuery are
     * called.
     */
    public MDQueryRef createQuery(String queryString) {
        Function f = library.getFunction("MDQueryCreate");
        MDQueryRef mdQueryRef = new MDQueryRef();
        f.invoke(mdQueryRef,
            new Parameter[] {
                // Allocator - using kCFAllocatorDefault, meaning the current default allocator, is used.
                new Pointer(null, true),
                // Query String
                getCFStringRef(queryString),
                // Value Listing Attribute Name
                new Pointer(null, true),
                // Value Listing Attribute Type
                new Pointer(null, true) });
        return mdQueryRef;
    }

    /**
     * Paths go through convertCFStringArray, so { "/tmp" } becomes a one-element CFArray. Set the
     * scope before executeQuery so it applies to the search.
     */
    public void setSearchScope(MDQueryRef mdQueryRef, String[] pathsWithinScope) {
        CFArrayRef scopeDirectories = convertCFStringArray(pathsWithinScope);
        Function f = library.getFunction("MDQuerySetSearchScope");
        // no scope options
        f.invoke(null, new Parameter[] { mdQueryRef, scopeDirectories, new UInt32(0L) });
    }

    /**
     * Live updates select WANT_UPDATES; otherwise SYNCHRONOUS is used, so the call returns after
     * gathering and results can be read at once, as testSynchronous does. The return value reports
     * whether MDQueryExecute started the query.
     */
    public boolean executeQuery(MDQueryRef mdQueryRef, boolean liveUpdates) {
        int optionFlags = (liveUpdates) ? MDQueryOptionFlags.WANT_UPDATES : MDQueryOptionFlags.SYNCHRONOUS;
        Function f = library.getFunction("MDQueryExecute");
        Bool started = new Bool();
        f.invoke(started, new Parameter[] { mdQueryRef, new UInt32(optionFlags) });
        return started.getValue();
    }

    public void stopQuery(MDQueryRef mdQueryRef) {
        Function f = library.getFunction("MDQueryStop");
        f.invoke(null, new Parameter[] { mdQueryRef });
    }

    public void disableUpdates(MDQueryRef mdQueryRef) {
        Function f = library.getFunction("MDQueryDisableUpdates");
        f.invoke(null, new Parameter[] { mdQueryRef });
    }

    public void enableUpdates(MDQueryRef mdQueryRef) {
        Function f = library.getFunction("MDQueryEnableUpdates");
        f.invoke(null, new Parameter[] { mdQueryRef });
    }

    /**
     * For a live query, testLiveUpdates polls this once a second before reading any results.
     */
    public boolean isGatheringComplete(MDQueryRef mdQueryRef) {
        Bool completed = new Bool();
        Function f = library.getFunction("MDQueryIsGatheringComplete");
        f.invoke(completed, new Parameter[] { mdQueryRef });
        return completed.getValue();
    }

    /**
     * The count is the one reported at call time; with live updates it can change between calls.
     */
    public int getResultCount(MDQueryRef mdQueryRef) {
        Function f = library.getFunction("MDQueryGetResultCount");
        Int32 count = new Int32();
        f.invoke(count, new Parameter[] { mdQueryRef });
        return (int) count.getValue();
    }

    /**
     * The index must lie between 0 and getResultCount minus 1. MDQueryGetResultAtIndex follows the
     * Core Foundation Get rule, so the caller does not own the item and nothing here releases it.
     */
    public MDItemRef getResultAtIndex(MDQueryRef mdQueryRef, int index) {
        Function f = library.getFunction("MDQueryGetResultAtIndex");
        MDItemRef mdItemRef = new MDItemRef();
        f.invoke(mdItemRef, new Parameter[] { mdQueryRef, new Int32(index) });
        return mdItemRef;
    }

    /**
     * Returns true only when the exclude attribute is a String equal to com.apple.backupd. A
     * missing item, a missing attribute or any other value gives false.
     */
    public boolean isExcludedFromBackup(String filePath) {
        boolean exclude = false;
        Object value = getActualAttributeValue(filePath, MetadataNames.com_apple_backup_excludeItem);
        if (value != null && value instanceof String){
            exclude = MetadataValues.com_apple_backupd.equals(value);
        }
        return exclude;
    }

    /**
     * Creates an MDItem for the path, reads the attribute, then releases the item. Returns null
     * when MDItemCreate yields a null ref.
     */
    public Object getActualAttributeValue(String filePath, String attributeName) {
        MDItemRef mdItemRef = getMDItemForPath(filePath);
        if (!mdItemRef.isNull()) {
            Object value = getActualAttributeValue(mdItemRef, attributeName);
            release(mdItemRef);
            return value;
        }
        return null;
    }

    /**
     * Copies the attribute, converts it into a Java object, then releases the copy, so the
     * returned value no longer depends on the CF object.
     */
    public Object getActualAttributeValue(MDItemRef mdItemRef, String attributeName) {
        CFTypeRef cfTypeRef = getAttributeValue(mdItemRef, attributeName);
        Object value = getActualValue(cfTypeRef);
        release(cfTypeRef);
        return value;
    }

    /**
     * MDItemCopyAttribute follows the Copy rule, so the caller owns the returned ref and must
     * release it. The temporary CFString for the attribute name is released here.
     */
    public CFTypeRef getAttributeValue(MDItemRef mdItemRef, String attributeName) {
        Function f = library.getFunction("MDItemCopyAttribute");
        CFTypeRef cfTypeRef = new CFTypeRef();
        CFStringRef nameRef = getCFStringRef(attributeName);
        f.invoke(cfTypeRef, new Parameter[] { mdItemRef, nameRef });
        release(nameRef);
        return cfTypeRef;
    }

    /**
     * Return actual value Java object represented by given CFTypeRef.
     */
    public Object getActualValue(CFTypeRef cfTypeRef) {
        // Only CFString and CFDate values are converted. Any other type logs a warning and yields
        // null, as does a null ref.
        Object value = null;
        if (!cfTypeRef.isNull()) {
            int typeId = getTypeId(cfTypeRef);
            if (typeId == stringTypeId) {
                value = getStringFromCFStringRef(cfTypeRef);
            } else if (typeId == dateTypeId) {
                double absTime = getAbsoluteTimeFromCFDateRef(cfTypeRef);
                value = getDateFromAbsoluteTime(absTime);
            } else {
                log.warning("Unsupported typeId=" + typeId);
            }
        } else {
            log.finer("Null CFTypeRef!");
        }
        return value;
    }

    /**
     * Returns all the file paths in the results of executing MDQueryRef.
     */
    public List<String> getAllFilePathsFromResults(MDQueryRef mdQueryRef) {
        // Paths are gathered in result order. Results whose kMDItemPath is missing or not a String
        // are skipped, so the list can be shorter than getResultCount.
        List<String> paths = new ArrayList<String>();
        int resultCount = getResultCount(mdQueryRef);
        for (int i = 0; i < resultCount; i++) {
            MDItemRef mdItemRef = getResultAtIndex(mdQueryRef, i);
            Object value = getActualAttributeValue(mdItemRef, MetadataNames.kMDItemPath);
            if (value != null && value instanceof String) {
                paths.add((String) value);
            }
        }
        return paths;
    }

    /**
     * Returns CFGetTypeID's value as an int, the same form as the ids cached by the constructor,
     * so the two can be compared with ==.
     */
    public int getTypeId(CFTypeRef cfTypeRef) {
        Function f = library.getFunction("CFGetTypeID");
        UInt32 typeId = new UInt32();
        f.invoke(typeId, new Parameter[] { cfTypeRef });
        return (int) typeId.getValue();
    }

    public int getStringTypeId() {
        return getTypeId("CFStringGetTypeID");
    }

    public int getDateTypeId() {
        return getTypeId("CFDateGetTypeID");
    }

    /**
     * Helper method; calls any method function that asks for type ID, like CFStringGetTypeID, CFDateGetTypeID,
     * CFURLGetTypeID, etc.
     */
    private int getTypeId(String function) {
        Function f = library.getFunction(function);
        UInt32 typeId = new UInt32();
        f.invoke(typeId, new Parameter[] {});
        return (int) typeId.getValue();
    }

    /**
     * Null refs are skipped, so the results of failed create or copy calls can be passed here
     * without a check.
     */
    private void release(Pointer.Void ref) {
        if (!ref.isNull()) {
            library.getFunction("CFRelease").invoke(null, new Parameter[] { ref });
        }
    }

    /**
     * The caller owns the returned item and must release it; the result is a null ref when
     * MDItemCreate fails. The path CFString is released once MDItemCreate has returned.
     */
    public MDItemRef getMDItemForPath(String path) {
        CFStringRef stringRef = getCFStringRef(path);

        Function f = library.getFunction("MDItemCreate");
        MDItemRef mdItemRef = new MDItemRef();
        f.invoke(mdItemRef, new Parameter[] {
        // Allocator - using kCFAllocatorDefault, meaning the current default allocator, is used.
                new Pointer(null, true),
                // String
                stringRef });
        release(stringRef);

        return mdItemRef;
    }

    /**
     * The count passed is str.length(), the number of UTF-16 units, which
     * CFStringCreateWithCharacters expects; for example "über" gives 4. The caller owns the
     * returned CFString.
     */
    public CFStringRef getCFStringRef(String str) {
        Function f = library.getFunction("CFStringCreateWithCharacters");
        CFStringRef cfStringRef = new CFStringRef();

        f.invoke(cfStringRef, new Parameter[] {
                // Allocator - using kCFAllocatorDefault, meaning the current default allocator, is used.
                new Pointer(null, true),
                // Unicode characters
                new Pointer(new UnicodeString(str)),
                // Unicode character count
                new Int32(str.length()) });

        return cfStringRef;
    }

    /**
     * Copies the whole string. It gets length L from CFStringGetLength, fills a buffer of L
     * UnicodeChars for the range (0, L), then hands the bytes and L to MacStringUtility. For
     * "abc", L is 3 and the range is (0, 3).
     */
    public String getStringFromCFStringRef(CFTypeRef cfStringRef) {
        int len = getLengthOfCFStringRef(cfStringRef);

        PrimitiveArray buffer = new PrimitiveArray(UnicodeChar.class, len);
        Function f = library.getFunction("CFStringGetCharacters");
        f.invoke(null, new Parameter[] { cfStringRef, new CFRange(0, len), new Pointer(buffer) });

        return MacStringUtility.getUnicodeString(buffer.getBytes(), len);
    }

    /**
     * The result is kept as a double so that fractional seconds survive until
     * getDateFromAbsoluteTime.
     */
    public double getAbsoluteTimeFromCFDateRef(CFTypeRef cfTypeRef) {
        // Absolute Time is given in seconds since the reference date
        Function f = library.getFunction("CFDateGetAbsoluteTime");
        DoubleFloat absTime = new DoubleFloat();
        f.invoke(absTime, new Parameter[] { cfTypeRef });
        return absTime.getValue();
    }

    /**
     * Seconds are scaled to milliseconds, truncated toward zero and added to absDate. For example,
     * 1.5 gives a date 1500 ms after the reference instant, and negative values give earlier
     * dates.
     */
    public Date getDateFromAbsoluteTime(double absoluteTime) {
        long ms = (long) (absoluteTime * 1000.0);
        return new Date(absDate.getTime() + ms);
    }

    /**
     * The length is counted in UTF-16 units, matching the buffer size used by
     * getStringFromCFStringRef.
     */
    public int getLengthOfCFStringRef(CFTypeRef cfStringRef) {
        Function f = library.getFunction("CFStringGetLength");
        Int32 count = new Int32();
        f.invoke(count, new Parameter[] { cfStringRef });
        return (int) count.getValue();
    }

    /**
     * Joins the strings with ":" and splits them again into a CFArray of CFStrings.
     */
    public CFArrayRef convertCFStringArray(String[] strings) {
        // Example: { "/tmp", "/var" } joins to "/tmp:/var", which CoreFoundation splits back into
        // a two-element CFArray. A single element joins to itself.
        String separatorString = ":";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            buf.append(string);
            if (i != (strings.length - 1)) {
                buf.append(separatorString);
            }
        }
        return createCFStringArrayBySeparating(getCFStringRef(buf.toString()), getCFStringRef(separatorString));
    }

    /**
     * The null pointer selects the default allocator. The returned CFArray is newly created and is
     * passed straight to MDQuerySetSearchScope by setSearchScope.
     */
    public CFArrayRef createCFStringArrayBySeparating(CFStringRef theString, CFStringRef separatorString) {
        Function f = library.getFunction("CFStringCreateArrayBySeparatingStrings");
        CFArrayRef cfArrayRef = new CFArrayRef();
        f.invoke(cfArrayRef,
            new Parameter[] {
                    // Allocator - using kCFAllocatorDefault, meaning the current default allocator, is used.
                    new Pointer(null, true),
                    // the string to separate
                    theString,
                    // separator string
                    separatorString });
        return cfArrayRef;
    }

    /**
     * Does Spotlight exist? Checks whether the mds process is running.
     */
    public boolean isSpotlightAvailable() {
        // On systems other than Mac this returns false without running ps.
        if (SystemProperties.isOs(Os.Macintosh)) {
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            try {
                SystemCommandRunner runner = new SystemCommandRunner(PS_COMMAND).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("isSpotlightAvailable(): Error calling cmd=" + Arrays.asList(PS_COMMAND) + "; " + errBuf);
                }
                // Splitting on single whitespace characters yields some empty tokens, which never
                // match. The trim and lowercase comparison means only a process whose command name
                // is exactly mds counts.
                String[] commands = outBuf.toString().split("\\s");
                for (String cmd : commands) {
                    if ("mds".equals(cmd.trim().toLowerCase())) {
                        return true;
                    }
                }
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception running ps cmd=" + Arrays.asList(PS_COMMAND) + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * These are the option values executeQuery passes to MDQueryExecute.
     */
    private interface MDQueryOptionFlags {
        public static final int SYNCHRONOUS = 1;
        public static final int WANT_UPDATES = 5;
    }

    /**
     * Spotlight attribute names, passed as CFStrings to MDItemCopyAttribute or used in query text.
     */
    public interface MetadataNames {
        public static final String kMDItemAttributeChangeDate = "kMDItemAttributeChangeDate";
        public static final String kMDItemContentCreationDate = "kMDItemContentCreationDate";
        public static final String kMDItemPath = "kMDItemPath";
        public static final String kMDItemFSName = "kMDItemFSName";
        public static final String kMDItemFSContentChangeDate = "kMDItemFSContentChangeDate";
        public static final String kMDItemFSCreationDate = "kMDItemFSCreationDate";
        public static final String kMDItemFSNodeCount = "kMDItemFSNodeCount";

        public static final String com_apple_backup_excludeItem = "com_apple_backup_excludeItem";
    }

    public interface MetadataValues {
        public static final String com_apple_backupd = "com.apple.backupd";
    }

    /**
     * Each of these pointer classes is a typed view of an opaque Core Foundation or Metadata
     * pointer, so native calls and signatures show which kind of ref they take.
     */
    public static class MDQueryRef extends Pointer.Void {
    }

    public static class MDItemRef extends Pointer.Void {
    }

    public static class CFStringRef extends CFTypeRef {
    }

    public static class CFDateRef extends CFTypeRef {
    }

    public static class CFTypeRef extends Pointer.Void {
    }

    public static class CFArrayRef extends Pointer.Void {
    }

    /**
     * The field order given to init fixes the native layout: location first, then length, both
     * 32-bit.
     */
    public static class CFRange extends Structure {
        private final Int32 location = new Int32();
        private final Int32 length = new Int32();

        public CFRange(int location, int length) {
            super.init(new Parameter[] { this.location, this.length });
            this.location.setValue(location);
            this.length.setValue(length);
        }
    }

    /**
     * Manual check. It adds a JNIWrapper library path, starts logging, prints whether Spotlight is
     * available, then prints backup exclusion for three sample paths; the last path has a
     * truncated extension.
     */
    public static void main(String[] args) {
        DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
        Format42.start(Level.FINE);

        System.out.println(Spotlight.getInstance().isSpotlightAvailable());

        String path = "/Volumes/macbook/Users/sampleuser/Music/iTunes/iTunes Music Library.xml";
        boolean excluded = Spotlight.getInstance().isExcludedFromBackup(path);
        System.out.println(path + ", excluded=" + excluded);

        String path1 = "/Users/otheruser/OSXHIGuidelines.pdf";
        boolean excluded1 = Spotlight.getInstance().isExcludedFromBackup(path1);
        System.out.println(path1 + ", excluded=" + excluded1);

        String path2 = "/Users/otheruser/OSXHIGuidelines.pd";
        boolean excluded2 = Spotlight.getInstance().isExcludedFromBackup(path2);
        System.out.println(path2 + ", excluded=" + excluded2);
    }

    /**
     * Synchronous example: it queries file names in /tmp that match a pattern and reads the
     * results as soon as executeQuery returns.
     */
    static void testSynchronous() {
        Spotlight s = getInstance();
        log.info("s=" + s);
        MDQueryRef mdQueryRef = s.createQuery(QE.eq(MetadataNames.kMDItemFSName, "'*test.txt*'"));
        s.setSearchScope(mdQueryRef, new String[] { "/tmp" });
        boolean started = s.executeQuery(mdQueryRef, false);
        log.info("started=" + started);
        List<String> paths = s.getAllFilePathsFromResults(mdQueryRef);
        log.info("paths=" + paths);
    }

    /**
     * Live example: it polls once a second until gathering is complete, then logs all result paths
     * every 2 seconds until 5 minutes (300000 ms) have passed.
     */
    static void testLiveUpdates() {
        Spotlight s = getInstance();
        log.info("s=" + s);
        MDQueryRef mdQueryRef = s.createQuery(QE.gt(MetadataNames.kMDItemFSContentChangeDate, "$time.now"));
        s.setSearchScope(mdQueryRef, new String[] { "/tmp" });
        boolean started = s.executeQuery(mdQueryRef, true);
        log.info("started=" + started);
        while (!s.isGatheringComplete(mdQueryRef)) {
            snooze(1000);
        }
        long start = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - start < (5 * 60 * 1000)) {
                List<String> paths = s.getAllFilePathsFromResults(mdQueryRef);
                log.info("paths=" + paths);
            } else {
                break;
            }
            snooze(2 * 1000);
        }
    }

    /**
     * An interrupt just ends this sleep early after printing the stack trace.
     */
    private static void snooze(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
