/*
 * Builds a volume shadow snapshot set through the VSS coordinator COM interface and maps paths on
 * the original drives to the same paths inside the snapshots. open starts a set and adds each
 * supported volume. It then runs the snapshot and waits for it, records each drive letter's
 * snapshot id and device path, and reports the ids to VolumeShadowService. The getShadowVolume,
 * getPath, getFile and getVolumeShadowFile methods translate paths only between a successful open
 * and close. close deletes the shadows through deleteShadowCopies and clears all per-set state; a
 * non-zero timestamp is what marks the set as open.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.os.win.com.ComUtil;
import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com.VSSCoordinator;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.renrilin.os.win.vss.com.impl.IVssAsyncImpl;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VssCoordinatorSet implements IVolumeShadowSet
{

    private static final Logger log = Logger.getLogger(VssCoordinatorSet.class.getName());

    private final VolumeShadowService service;
    /**
     * One set id per instance, passed to startSnapshotSet on each open.
     */
    private final GUID snapshotSetId = new GUID();
    /**
     * Maps a drive letter to the snapshot id from addToSnapshotSet; keys are upper case because
     * they come from getVolumeName.
     */
    private final Map<Character, GUID> originalVolumes = new HashMap<Character, GUID>();
    /**
     * Maps a drive letter to that snapshot's device object path, filled in only after the snapshot
     * has completed.
     */
    private final Map<Character, String> snapshotVolumes = new HashMap<Character, String>();
    /**
     * Letters that already passed the COM support check, so each drive is queried once per open.
     */
    private final List<Character> supportedVolumes = new ArrayList<Character>();
    /**
     * Zero while closed; set to the open time in milliseconds on success and reset to 0 by close.
     */
    private long timestamp;

    protected VssCoordinatorSet(VolumeShadowService service)
    {
        this.service = service;
    }

    private IVssCoordinator getVssCoordinator()
    {
        if (log.isLoggable(Level.FINER))
        {
            log.finer("  COM Initialize.");
        }
        // COM is initialized on the calling thread before each coordinator is created, so every
        // method that needs one can run on its own thread.
        ComFunctions.coInitialize();
        if (log.isLoggable(Level.FINER))
        {
            log.finer("  Creating IVssCoordinator COM object (VSSCoordinator.create).");
        }
        // LOCAL_SERVER asks COM for an out-of-process server.
        IVssCoordinator vss = VSSCoordinator.create(ClsCtx.LOCAL_SERVER);
        return vss;
    }

    public boolean isAvailable()
    {
        log.fine("VERIFY volume shadow service is enabled/available using VssCoordinator.");
        try
        {
            if (log.isLoggable(Level.FINER))
            {
                log.finer("  COM Initialize.");
            }
            ComFunctions.coInitialize();
            if (log.isLoggable(Level.FINER))
            {
                log.finer("  Creating IVssCoordinator COM object (VSSCoordinator.create).");
            }
            // The object is created only to prove that it can be, and any failure, including in
            // COM initialization, yields false.
            VSSCoordinator.create(ClsCtx.LOCAL_SERVER);
            log.info("VSS available using VssCoordinator.");
            return true;
        }
        catch (Throwable e)
        {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            log.log(Level.WARNING, "VSS NOT available. " + errorMsg);
            return false;
        }
    }

    private boolean isVolumeSupported(IVssCoordinator vss, String volume)
    {
        if (log.isLoggable(Level.FINER))
        {
            log.finer("  Is volume " + volume + " supported?");
        }
        try
        {
            // Example: "d:\\data" becomes "D:\\" with the letter "D"; a null or empty value
            // returns false, and a first character outside A-Z throws and is caught as false.
            if (!LangUtils.hasValue(volume))
            {
                return false;
            }
            volume = getVolumeName(volume);
            String volumeName = ("" + volume.charAt(0)).toUpperCase();
            if (!volumeName.matches("[A-Z]"))
            {
                throw new Exception("invalid volume - " + volumeName);
            }
            if (supportedVolumes.contains(volumeName.charAt(0)))
            {
                // volume already verified
                return true;
            }

            // WINDOWS VOLUME SHADOW
            if (log.isLoggable(Level.FINER))
            {
                log.finer("    Make sure the volume is supported (IVssCoordinator.isVolumeSupported). Volume=" + volume);
            }
            Int32 supported = new Int32();
            // GUID_NULL is passed as the provider id, and a zero result flag means the volume is
            // not supported.
            vss.isVolumeSupported(GUID.GUID_NULL, new WideString(volume), supported);
            if (supported.getValue() == 0)
            {
                // volume not supported
                log.warning("  Volume " + volume + " not supported.");
                return false;
            }

            supportedVolumes.add(volumeName.charAt(0));
            return true;
        }
        catch (Throwable e)
        {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            log.log(Level.WARNING, "  Volume " + volume + " not supported. " + errorMsg);
            return false;
        }
    }

    private String getVolumeName(String volume)
    {
        return ("" + volume.charAt(0) + ":\\").toUpperCase();
    }

    private boolean addVolume(IVssCoordinator vss, String v)
    {
        log.fine("  ADD volume " + v);
        boolean supported = isVolumeSupported(vss, v);
        if (!supported)
        {
            return false;
        }

        // Normalized only after the check, so the COM call and the map key both use the "X:\\"
        // form.
        v = getVolumeName(v);

        // volume supported, add it to the snapshot set
        try
        {
            if (log.isLoggable(Level.FINER))
            {
                log.finer("    Adding volume to snapshot set, volume=" + v + " (IVssCoordinator.addToSnapshotSet)");
            }

            // WINDOWS VOLUME SHADOW
            GUID snapshotID = new GUID();
            vss.addToSnapshotSet(new WideString(v), GUID.GUID_NULL, snapshotID);
            // Adding the same drive again replaces its earlier id in the map.
            originalVolumes.put(v.charAt(0), snapshotID);
            return true;
        }
        catch (Throwable e)
        {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            // An unsupported volume is simply skipped, but a failure here propagates and makes
            // open fail.
            throw new DebugRuntimeException("Unable to add volume to volume shadow, " + errorMsg, e, new Object[] { errorMsg });
        }
    }

    public boolean open(String... volumes)
    {
        return open(Arrays.asList(volumes));
    }

    public boolean open(Collection<String> volumes)
    {
        // A second open while the set is open returns true and ignores the new volumes.
        if (isOpen())
        {
            return true;
        }

        if (!LangUtils.hasElements(volumes))
        {
            throw new RuntimeException("Unable to create volume shadow snapshot, no volumes.");
        }
        log.fine("Opening VSS...");

        try
        {
            IVssCoordinator vss = getVssCoordinator();

            // WINDOWS VOLUME SHADOW
            if (log.isLoggable(Level.FINER))
            {
                log.finer("  Starting snapshot set (IVssCoordinator.startSnapshotSet).");
            }
            vss.startSnapshotSet(snapshotSetId);
            for (String v : volumes)
            {
                // addVolume returns false for an unsupported volume, and that result is ignored,
                // so open goes on with the remaining volumes.
                addVolume(vss, v);
            }

            // WINDOWS VOLUME SHADOW
            if (log.isLoggable(Level.FINER))
            {
                log.finer("  DO snapshot set (IVssCoordinator.doSnapshotSet).");
            }
            IVssAsync async = new IVssAsyncImpl();
            vss.doSnapshotSet(((IDispatch) null), async);
            if (log.isLoggable(Level.FINER))
            {
                log.finer("  Waiting for snapshot set (IVssAsync.invokeWait).");
            }
            // Blocks until the snapshot is made, so the properties below are read only once it
            // exists.
            async.invokeWait();

            // WINDOWS VOLUME SHADOW
            if (log.isLoggable(Level.FINER))
            {
                log.finer("  Get snapshot properties (IVssCoordinator.getSnapshotProperties).");
            }
            // Example: after opening C and D, originalVolumes {C=id1, D=id2} yields
            // snapshotVolumes {C=device path of id1, D=device path of id2}.
            for (char volume : originalVolumes.keySet())
            {
                GUID snapshotId = originalVolumes.get(volume);
                _VSS_SNAPSHOT_PROP pProps = new _VSS_SNAPSHOT_PROP();
                vss.getSnapshotProperties(snapshotId, pProps);
                Pointer pointer = pProps.getM_pwszSnapshotDeviceObject();
                WideString deviceStr = (WideString) pointer.getReferencedObject();
                String snapshotVolume = deviceStr.toString();
                snapshotVolumes.put(volume, snapshotVolume);
                log.info("  " + volume + " = " + snapshotVolume);
            }

            // When no volume was supported, the method returns false with timestamp still 0, so
            // the set stays closed even though doSnapshotSet has run.
            if (!LangUtils.hasElements(originalVolumes.values()))
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine("Unable to open VSS using VssCoordinator, no volumes added.");
                }
                return false;
            }

            Set<String> shadowGuids = new HashSet<String>();
            for (GUID shadowGuid : originalVolumes.values())
            {
                shadowGuids.add(shadowGuid.toString());
            }
            // The ids are recorded only after every property was read successfully.
            service.handleShadowsCreated(shadowGuids);

            log.info("OPEN VSS");
            // Setting the timestamp last means isOpen turns true only once every earlier step has
            // succeeded.
            timestamp = System.currentTimeMillis();
            return true;
        }
        catch (Throwable e)
        {
            // close runs while timestamp is still 0, and it deletes whatever ids originalVolumes
            // already holds before the error is rethrown.
            close();
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            throw new DebugRuntimeException("Unable to open VSS, " + errorMsg, e, new Object[] { errorMsg });
        }
    }

    public boolean isOpen()
    {
        return timestamp > 0;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Deletes shadows while open or after a failed open had added volumes, and always resets state
     * even if deletion fails, so repeated calls are harmless.
     */
    public void close()
    {
        log.info("Closing VSS...");
        try
        {
            if (isOpen() || !originalVolumes.isEmpty())
            {
                Set<String> deletedShadowGuids = new HashSet<String>();
                for (GUID guid : originalVolumes.values())
                {
                    deletedShadowGuids.add(guid.toString());
                }
                // deleteShadowCopies also tells the service which ids went away, so the tracking
                // file shrinks.
                deleteShadowCopies(deletedShadowGuids);
            }
        }
        catch (Throwable e)
        {
            log.log(Level.WARNING, "Unable to close volume shadow, " + e.getMessage(), e);
        }
        finally
        {
            timestamp = 0;
            supportedVolumes.clear();
            originalVolumes.clear();
            snapshotVolumes.clear();
            log.info("CLOSE VSS");
        }
    }

    /**
     * Each GUID is deleted on its own, and a failure on one is logged before moving on to the
     * next. Afterwards the GUIDs that were deleted or no longer exist are removed from the
     * service's tracking file.
     */
    public void deleteShadowCopies(Set<String> guids)
    {
        if (!LangUtils.hasElements(guids))
        {
            return;
        }
        try
        {
            // Uses its own coordinator, so cleanup can call this on a fresh set that was never
            // opened.
            IVssCoordinator vss = getVssCoordinator();

            // WINDOWS VOLUME SHADOW
            if (log.isLoggable(Level.FINER))
            {
                log.finer("Deleting snapshots (IVssCoordinator.deleteSnapshots).");
            }
            Set<String> removedGuids = new HashSet<String>();

            for (String guid : guids)
            {
                try
                {
                    Int32 forceDelete = new Int32(1);
                    _VSS_OBJECT_TYPE type = new _VSS_OBJECT_TYPE(3); // VSS_OBJECT_SNAPSHOT
                    Int32 deleted = new Int32(1);
                    GUID nonDeletedSnapshotID = new GUID();
                    vss.deleteSnapshots(GUID.string2GUID(guid), type, forceDelete, deleted, nonDeletedSnapshotID);
                    // A non-zero deleted value after the call counts as success.
                    if (deleted.getValue() != 0)
                    {
                        removedGuids.add(guid);
                        if (log.isLoggable(Level.FINER))
                        {
                            log.finer("  Deleted VSS snapshot, " + guid);
                        }
                    }
                    else
                    {
                        log.log(Level.WARNING, "Unable to delete snapshot - " + guid);
                    }
                }
                catch (Throwable e)
                {
                    boolean alreadyLogged = false;
                    if (e instanceof ComException)
                    {
                        ComException ce = (ComException) e;
                        // This HResult counts the GUID as removed and is logged at INFO instead of
                        // WARNING, so the GUID leaves the tracking file and cleanup does not try
                        // it again.
                        if (ce.getHResult() == -2147212536) // VSS_E_OBJECT_NOT_FOUND
                        {
                            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
                            log.log(Level.INFO, "Unable to delete snapshot - " + errorMsg);
                            alreadyLogged = true;
                            removedGuids.add(guid);
                        }
                    }
                    if (!alreadyLogged)
                    {
                        String errorMsg = ComUtil.getComExceptionErrorMessage(e);
                        log.log(Level.WARNING, "Error while attempting to delete shadow " + guid + ", " + errorMsg, e);
                    }
                }
            }
            // Only removed GUIDs reach the service, so ids that failed stay in the file for a
            // later cleanup.
            service.handleShadowsDeleted(removedGuids);
        }
        catch (Throwable e)
        {
            log.log(Level.WARNING, "Unable to delete snapshots, " + e.getMessage(), e);
        }
    }

    /**
     * Looks the path up by its first character, upper-cased to match the keys. Returns null when
     * closed, for an empty path, or for a drive not in the set.
     */
    public String getShadowVolume(String path)
    {
        if (!isOpen())
        {
            assert false : "Must first open the volume shadow.";
            return null;
        }
        if (!LangUtils.hasValue(path))
        {
            return null;
        }
        return snapshotVolumes.get(Character.toUpperCase(path.charAt(0)));
    }

    public String getPath(String file)
    {
        if (!isOpen())
        {
            assert false : "Must first open the volume shadow.";
            return null;
        }
        // Separators become backslashes first, so the drive prefix below has a fixed form.
        file = FileUtility.fixSeparatorsToOs(file, Os.Windows);
        String shadowVolume = getShadowVolume(file);
        if (shadowVolume == null)
        {
            return null;
        }
        // Takes the first three characters to be the drive prefix; example: "C:\\data\\a.txt" with
        // shadow volume S becomes S + "\\" + "data\\a.txt".
        String stripped = file.substring(3);// strip original volume
        String path = shadowVolume + "\\" + stripped;
        return path;
    }

    public File getFile(File file)
    {
        String path = file.getAbsolutePath();
        String newPath = getPath(path);
        // null when the set is closed or the file's drive is not in the set.
        return newPath != null ? new File(newPath) : null;
    }

    public VolumeShadowFile getVolumeShadowFile(File file)
    {
        File vssFile = getFile(file);
        // Pairs the original absolute path with its shadow file, or returns null when there is no
        // shadow path.
        return vssFile != null ? new VolumeShadowFile(file.getAbsolutePath(), vssFile) : null;
    }

}
