/*
 * Prints the contents of one computer's file manifest by opening it from the cpfmf and cphdf files
 * in the given directory and calling dumpFMF with the current time. main takes the directory and a
 * log level name. Nothing is dumped unless both files exist and the manifest is locked after
 * opening.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpFileManifest {
    private static final Logger log = Logger.getLogger(DumpFileManifest.class.getName());

    public DumpFileManifest() {}

    public void dump(File computerDir) {
        if (!computerDir.isDirectory()) {
            log.warning("Not a directory! " + computerDir);
            return;
        }
        // The guid is used only in log messages, and because this line sits outside the try, a
        // non-numeric directory name throws NumberFormatException out of dump.
        long guid = Long.valueOf(computerDir.getName());
        String fmfPath = computerDir + "/" + "cpfmf";
        String hdfPath = computerDir + "/" + "cphdf";
        if ((new File(fmfPath).exists()) && (new File(hdfPath).exists())) {
            try {
                FileManifest fmf = new FileManifest(fmfPath, hdfPath);
                try {
                    fmf.open();
                    // Returning here still runs the finally block, so an unlocked manifest is
                    // closed as well.
                    if (!fmf.isLocked()) {
                        log.warning(guid + ": Skipping FMF that failed to lock " + fmf);
                        return;
                    }
                    fmf.dumpFMF(System.currentTimeMillis());
                } finally {
                    fmf.close();
                }
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        } else {
            log.warning("fmf or hdf missing!");
        }
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Usage: java " + DumpFileManifest.class.getName() + " <computerDir> <logLevel>");
            System.exit(0);
        }
        // Level.parse accepts names such as FINE as well as numeric values, and throws
        // IllegalArgumentException for anything else.
        Level lvl = Level.parse(args[1]);
        Format42.start(lvl);
        File computerDir = new File(args[0]);
        new DumpFileManifest().dump(computerDir);
    }
}
