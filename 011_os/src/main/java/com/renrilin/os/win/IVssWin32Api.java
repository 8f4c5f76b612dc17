package com.renrilin.os.win;

/**
 * The shadow copy part of the Windows native helper library's JNA binding (see WindowsCPNative).
 * Shadow copies are taken through VolumeShadowService; no function of this part is bound.
 */
public interface IVssWin32Api
{
}
