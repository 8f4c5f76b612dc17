package com.renrilin.os.mac;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.FromNativeConverter;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.TypeMapper;

/**
 * JNA binding of the Mac native helper library (power and Wi-Fi state). Method names must match the
 * exported function names. The string lists come back as NULL-terminated arrays of C strings.
 */
public interface MacCPNative extends Library
{
	/** Read by JNA when the library is loaded. */
	TypeMapper TYPE_MAPPER = new DefaultTypeMapper()
	{
		{
			addFromNativeConverter(String[].class, new FromNativeConverter()
			{
				public Object fromNative(Object nativeValue, FromNativeContext context)
				{
					return nativeValue == null ? new String[0] : ((Pointer) nativeValue).getStringArray(0);
				}

				public Class<?> nativeType()
				{
					return Pointer.class;
				}
			});
		}
	};

	public boolean isRunningOnBattery();

	public int batteryCharge();

	public String[] currentSSIDAndMAC();

	public String[] networkSSIDs();
}
