/*
 * Manual probe with no other code paths: it dumps system properties, adds a relative JNIWrapper
 * library path, loads the System framework by absolute path, and prints the looked-up "open"
 * function.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.logging.Format42;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Function;
import com.jniwrapper.Library;

import java.util.logging.Level;

public class FSEvents {

    public static void main(String[] args) {
        Format42.start( Level.FINE );
        SystemProperties.dumpProperties();
        DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
        Library lib = new Library("/System/Library/Frameworks/System.framework/System");
        Function f = lib.getFunction("open");
        System.out.println("f=" + f);
    }

}
