/*
 * Keeps a small file that lists the GUIDs of live volume shadow copies, and hands out the
 * IVolumeShadowSet that suits the running Windows version. A set reports each creation and
 * deletion back through handleShadowsCreated and handleShadowsDeleted, which rewrite or remove the
 * file. This lets cleanup find and delete shadows left behind by an earlier run. Every call reads
 * the filename again, so changing it redirects all later reads and writes.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VolumeShadowService
{

    private static final Logger log = Logger.getLogger(VolumeShadowService.class.getName());

    /**
     * A relative name, so File resolves it against the process working directory.
     */
    private String filename = ".shadows";

    private VolumeShadowService()
    {
    }

    private static VolumeShadowService instance = null;

    public static final VolumeShadowService getInstance()
    {
        // Created on the first call and reused after that.
        return (instance == null) ? instance = new VolumeShadowService() : instance;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public IVolumeShadowSet createVolumeShadowSet()
    {
        // XP is tested first, so it gets the coordinator set, and any other Windows version falls
        // through to the WMI set.
        if (SystemProperties.isOsVersion(OsVersion.WindowsXp))
        {
            return new VssCoordinatorSet(instance);
        }
        else if (SystemProperties.isOs(Os.Windows))
        {
            // create WMI COM object to execute the volume shadow stuff
            return new VssWmiSet(instance);
        }
        else
        {
            // Non-Windows systems get an exception instead of a set, and isAvailable turns that
            // exception into false.
            throw new DebugRuntimeException(VolumeShadowService.class.getSimpleName() + " is NOT available for "
                    + SystemProperties.getOs().toString());
        }
    }

    protected void handleShadowsCreated(Collection<String> shadowGuids)
    {
        try
        {
            // An empty collection means the set ended up with no shadows, so nothing needs
            // tracking and the file is removed instead of being written empty.
            if (shadowGuids.isEmpty())
            {
                // no shadows added to the snapshot set, delete file
                boolean deleted = new File(filename).delete();
                if (deleted)
                {
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine("Deleted shadows file. " + filename);
                    }
                }
                else
                {
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine("Unable to delete shadows file. " + filename);
                    }
                }
            }
            else
            {
                // The GUIDs are flattened with LangUtils.toString and stored as UTF-8, and
                // handleShadowsDeleted and cleanup parse that same form back with
                // LangUtils.toCollection.
                String flat = LangUtils.toString(shadowGuids);
                byte[] bytes = flat.getBytes("UTF-8");
                FileUtility.writeBytes(filename, bytes);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, so a problem with the file never reaches the set that
            // reported the shadows.
            log.log(Level.WARNING, "" + e.toString(), e);
        }
    }

    protected void handleShadowsDeleted(Collection<String> shadowGuids)
    {
        // A null or empty input returns before the file is touched.
        if (!LangUtils.hasElements(shadowGuids))
        {
            return;
        }
        try
        {
            byte[] bytes = FileUtility.readBytes(filename);
            String flat = new String(bytes, "UTF-8");
            Set<String> guids = new HashSet<String>();
            // Parsing into a HashSet drops duplicate GUIDs.
            LangUtils.toCollection(flat, guids);
            // remove deleted guids
            for (String guid : shadowGuids)
            {
                guids.remove(guid);
            }
            // Example: a file holding {A, B} with {A} deleted leaves {B}, and the file is
            // rewritten; with {A, B} deleted nothing is left, and the file is removed.
            if (guids.isEmpty())
            {
                // all deleted
                boolean deleted = new File(filename).delete();
                if (deleted)
                {
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine("Deleted shadows file. " + filename);
                    }
                }
                else
                {
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine("Unable to delete shadows file. " + filename);
                    }
                }
            }
            else
            {
                // one or more shadows left
                flat = LangUtils.toString(guids);
                bytes = flat.getBytes("UTF-8");
                FileUtility.writeBytes(filename, bytes);
            }
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "" + e.toString(), e);
        }
    }

    public void cleanup()
    {
        try
        {
            // A FileNotFoundException from reading is swallowed without logging, while any other
            // failure is logged as a warning.
            byte[] bytes = FileUtility.readBytes(filename);
            String flat = new String(bytes, "UTF-8");
            Set<String> guids = new HashSet<String>();
            LangUtils.toCollection(flat, guids);
            IVolumeShadowSet set = createVolumeShadowSet();
            // The coordinator set reports the GUIDs it removed back through handleShadowsDeleted,
            // which shrinks the file or removes it.
            set.deleteShadowCopies(guids);
        }
        catch (FileNotFoundException e)
        {
            // ignore
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "" + e.toString(), e);
        }
    }

    /**
     * Determine if the volume shadow service is available.
     * 
     * @return true if VSS is available, false otherwise
     */
    public boolean isAvailable()
    {
        // Catching Throwable also covers the exception createVolumeShadowSet throws off Windows,
        // which gives false instead.
        try
        {
            log.fine("VERIFY volume shadow service is available.");
            IVolumeShadowSet service = createVolumeShadowSet();
            return service.isAvailable();
        }
        catch (Throwable e)
        {
            log.log(Level.WARNING, VolumeShadowService.class.getSimpleName() + " is NOT available. " + e.toString(), e);
            return false;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        Format42.use(new Properties());

        VolumeShadowService service = VolumeShadowService.getInstance();
        boolean available = service.isAvailable();
        System.out.println("available=" + available);
        if (!available)
        {
            System.exit(0);
            return;
        }
        // Shadows recorded by an earlier run are deleted before a new set is opened.
        service.cleanup();
        IVolumeShadowSet set = service.createVolumeShadowSet();
        try
        {
            boolean opened = set.open("C:\\", "D:\\", "E:\\");
            System.out.println("opened=" + opened);
        }
        finally
        {
            // close runs even when open throws, so any shadows already created are deleted again.
            set.close();
        }

        System.exit(0);
    }
}
