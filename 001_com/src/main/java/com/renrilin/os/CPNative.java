/*
 * Loads one platform native library through JNA when the object is built, then routes battery,
 * Wi-Fi, binary signature, file ownership and proxy-config queries to it. On Windows, the
 * library's log messages are passed into the application log through a registered callback, and
 * close replaces that callback with null. Each query method first checks which handle was loaded.
 * When none was, it logs and returns a fallback value (false, 0, an empty array, an empty string
 * or -1), or true for signature checks off Windows. Battery and Wi-Fi queries are synchronized on
 * the instance.
 */
package com.renrilin.os;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.MacCPNative;
import com.renrilin.os.win.IWlan;
import com.renrilin.os.win.WindowsCPNative;
import com.renrilin.os.win.Wlan;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.inject.Singleton;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

@Singleton
public class CPNative implements ICPNative, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(CPNative.class, "CPNATIVE:: ");

    /**
     * Null when not running on Windows or when loading failed, so every Windows call below tests
     * it first.
     */
    private WindowsCPNative windowsCPNative;
	private MacCPNative macCPNative;
    private IWlan windowsWlan;
    // Kept in a field so the callback stays reachable while the native library holds it.
    private LogCallbackHandler logCallback;

    @Override
    public void close() throws Exception {
        // Acts only when the Windows library was loaded; the callback is replaced with null before
        // the instance is dropped, because the native side may still hold the lambda kept in
        // logCallback.
        if (windowsCPNative != null) {
            windowsCPNative.SetLogCallbackFn(null);
        }
    }

    public CPNative() {
        Os os = SystemProperties.getOs();
        // Only Windows and macOS get a library; every other system leaves both handles null, so
        // each query takes its fallback path.
        if (os == Os.Windows || os == Os.Macintosh) {
            String libraryName = getLibraryName();
            try {
                if (os == Os.Windows) {
                    windowsCPNative = Native.load(libraryName, WindowsCPNative.class);
                    // Native levels map 0 to error, 1 to warn and 2 to info; any other value,
                    // including negatives, is logged at debug.
                    logCallback = (logLevel, message) -> {
                        // Null messages from the native side are ignored
                        if (message == null) {
                            return;
                        }
                        
                        switch(logLevel) {
                        case 0: log.error(message.toString()); break;
                        case 1: log.warn(message.toString()); break;
                        case 2: log.info(message.toString()); break;
                        default: log.debug(message.toString()); break;
                        }
                    };
                    windowsCPNative.SetLogCallbackFn(logCallback);
                    log.info("Registered logging callback for {}.", libraryName);
                    // The Wlan helper is created only after the library and callback succeeded, so
                    // a load failure leaves it null and Windows Wi-Fi queries return empty arrays.
                    windowsWlan = new Wlan();
                } else {
                    macCPNative = Native.load(libraryName, MacCPNative.class);
                }
                log.info("Loaded {}.", libraryName);
            } catch (Exception | UnsatisfiedLinkError e) {
                windowsCPNative = null;
                macCPNative = null;
                System.out.println(e);
                log.warn("Unable to load {}", libraryName, e);
            }
        } else {
            windowsCPNative = null;
            macCPNative = null;
        }
    }

    /**
     * Only 64-bit Windows gets "cpnative64"; 32-bit Windows and macOS load "cpnative", and JNA
     * maps that base name to the platform's library file name.
     */
    private static String getLibraryName() {
        String lib = "cpnative";
        if (SystemProperties.getOs() == Os.Windows && SystemProperties.isArch64bit()) {
            lib = "cpnative64";
        }
        return lib;
    }

    @Override
    public WindowsCPNative getWindowsCPNative() {
        return windowsCPNative;
    }

    @Override
    public synchronized boolean isRunningOnBattery() {
        // The Windows handle is tested first; the constructor loads at most one of the two, so the
        // order only matters if both were set.
        if (windowsCPNative != null) {
            return windowsCPNative.IsRunningOnBattery();
        }
        else if (macCPNative != null) {
            return macCPNative.isRunningOnBattery();
        }
        log.trace("SKIP isRunningOnBattery() native call, library not loaded");
        return false;
    }

    @Override
    public synchronized int getBatteryCharge() {
        if (windowsCPNative != null) {
            return windowsCPNative.GetBatteryCharge();
        }
        else if (macCPNative != null) {
            return macCPNative.batteryCharge();
        }
        log.trace("SKIP getBatteryCharge() native call, library not loaded");
        return 0;
    }

    @Override
    public synchronized String[] currentSSIDAndMAC() {
        // Unlike the battery methods, the Wi-Fi methods branch on the running OS rather than on
        // which handle is set, and on Windows they use the Wlan helper instead of the native
        // library.
        if (SystemProperties.isOs(Os.Windows)) {
            if (windowsWlan == null) {
                log.trace("SKIP currentSSIDAndMAC() native call, library not loaded.");
                return new String[0];
            }
            return windowsWlan.currentSSIDAndMAC();
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            if (macCPNative == null) {
                log.trace("SKIP currentSSIDAndMAC() native call, library not loaded.");
                return new String[0];
            }
            return macCPNative.currentSSIDAndMAC();
            
        } else {
            log.trace("SKIP currentSSIDAndMAC() native call, library not available");
        }
        return new String[0];
    }

    @Override
    public synchronized String[] networkSSIDs() {
        if (SystemProperties.isOs(Os.Windows)) {
            if (windowsWlan == null) {
                log.trace("SKIP networkSSIDs() native call, library not loaded.");
                return new String[0];
            }
            return windowsWlan.networkSSIDs();
        }else if (SystemProperties.isOs(Os.Macintosh)) {
            if (macCPNative == null) {
                log.trace("SKIP networkSSIDs() native call, library not loaded.");
                return new String[0];
            }
            return macCPNative.networkSSIDs();
        }
        log.trace("SKIP networkSSIDs() native call, library not available");
        return new String[0];
    }

    @Override
    public boolean verifyWindowsBinary(String sourceFile, String signer) {
        // Off Windows the method returns true, so callers treat the check as passed there; on
        // Windows without the library it returns false and logs a warning.
        if (windowsCPNative != null) {
            return windowsCPNative.VerifyBinary(new WString(sourceFile), new WString(signer));
        }
        if (SystemProperties.isOs(Os.Windows)) {
            log.warn("Unable to verify signature of {}, library not loaded", sourceFile);
            return false;
        }
        log.trace("SKIP verifyWindowsBinary() native call, not Windows OS");
        return true;
    }

    @Override
    public int setCurrentUserAsOwner(String filePath) {
        if (windowsCPNative != null) {
            return windowsCPNative.SetCurrentUserAsOwner(new WString(filePath));
        }
        log.trace("SKIP setCurrentUserAsOwner() native call, not available");
        // -1 means the native call was not made; any other value is whatever the native function
        // returned.
        return -1;
    }

    @Override
    public String getAutoProxyConfigUrlForUser() {
        if (windowsCPNative == null) {
            log.trace("SKIP getAutoProxyConfigUrlForUser() native call, not Windows OS, or library not loaded");
            return "";
        }
        // The native function stores a pointer to a wide string in this reference. The finally
        // block hands it back for freeing on the found path, the not-found path, and when reading
        // the string throws.
        PointerByReference autoConfigUrlPtr = new PointerByReference();
        try {
            windowsCPNative.GetAutoProxyConfigUrlForUser(autoConfigUrlPtr);
            // A NULL pointer yields "", the same value as the not-loaded case, so callers cannot
            // tell the two apart.
            if (autoConfigUrlPtr.getValue() != Pointer.NULL) {
                return autoConfigUrlPtr.getValue().getWideString(0);
            }
            log.info("Could not find the OS proxy config URL for the current user.");
            return "";
        } finally {
            windowsCPNative.DeallocStringPointer(autoConfigUrlPtr);
        }
    }

    @Override
    public String getAutoProxyConfigUrlForSystem() {
        if (windowsCPNative == null) {
            log.trace("SKIP getAutoProxyConfigUrlForUser() native call, not Windows OS, or library not loaded");
            return "";
        }
        // Same fill, read and free sequence as the per-user lookup, against the system-level
        // function.
        PointerByReference autoConfigUrlPtr = new PointerByReference();
        try {
            windowsCPNative.GetAutoProxyConfigUrlForSystem(autoConfigUrlPtr);
            if (autoConfigUrlPtr.getValue() != Pointer.NULL) {
                return autoConfigUrlPtr.getValue().getWideString(0);
            }
            log.info("Could not find the OS proxy config URL for the current user while running as SYSTEM.");
            return "";
        } finally {
            windowsCPNative.DeallocStringPointer(autoConfigUrlPtr);
        }
    }
}
