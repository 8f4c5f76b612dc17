/*
 * Declares the platform queries (battery, Wi-Fi, binary signature, file ownership, proxy config
 * URLs) and gives access to the raw Windows binding.
 */
package com.renrilin.os;

import com.renrilin.os.win.WindowsCPNative;

public interface ICPNative {
    boolean isRunningOnBattery();
    int getBatteryCharge();
    String[] currentSSIDAndMAC();
    String[] networkSSIDs();
    boolean verifyWindowsBinary(String sourceFile, String signer);
    int setCurrentUserAsOwner(String filePath);
    String getAutoProxyConfigUrlForUser();
    String getAutoProxyConfigUrlForSystem();
    WindowsCPNative getWindowsCPNative();
}
