/*
 * Declares the functions JNA binds from the Windows native library, each Java method matching an
 * exported function by name, and also inherits the declarations of IVssWin32Api.
 */
package com.renrilin.os.win;

import com.renrilin.os.LogCallbackHandler;
import com.renrilin.os.win.usersession.AllowLogoffCallback;
import com.sun.jna.Library;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

public interface WindowsCPNative extends IVssWin32Api, Library {

	/**
	 * CPNative registers its logging lambda here after loading and passes null on close.
	 */
	public void SetLogCallbackFn(LogCallbackHandler callback);
	public boolean IsRunningOnBattery();
	public int GetBatteryCharge();
	public boolean VerifyBinary(WString sourceFile, WString signer);
	public int SetCurrentUserAsOwner(WString filePath);
	/**
	 * Frees the string the native side wrote during a proxy lookup; CPNative calls it in a finally
	 * block after each lookup.
	 */
	public void DeallocStringPointer(PointerByReference autoConfigUrlPtr);
	public void GetAutoProxyConfigUrlForUser(PointerByReference autoConfigUrlPtr);
	public void GetAutoProxyConfigUrlForSystem(PointerByReference autoConfigUrlPtr);

    public void StartUserSession(AllowLogoffCallback callback);
    public void StopUserSession();
    public void BlockLogoff(WString message);
    public void UnblockLogoff();
    public int IsLogoffBlock();
    public int SendLogoff();
}
