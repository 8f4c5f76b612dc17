/*
 * Mirrors the native snapshot property record as a JNIWrapper Structure, so getSnapshotProperties
 * can have the coordinator fill it in place. Each field is a fixed holder object, and the strings
 * are reached through Pointer fields rather than being stored inline.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;
import com.jniwrapper.Int64;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.com.types.GUID;

/**
 * VSS_SNAPSHOT_PROP: the properties of a shadow copy.
 */
public class _VSS_SNAPSHOT_PROP extends Structure
{
	private final GUID m_SnapshotId = new GUID();
	private final GUID m_SnapshotSetId = new GUID();
	private final Int32 m_lSnapshotsCount = new Int32();
	private final Pointer m_pwszSnapshotDeviceObject = new Pointer(new WideString());
	private final Pointer m_pwszOriginalVolumeName = new Pointer(new WideString());
	private final Pointer m_pwszOriginatingMachine = new Pointer(new WideString());
	private final Pointer m_pwszServiceMachine = new Pointer(new WideString());
	private final Pointer m_pwszExposedName = new Pointer(new WideString());
	private final Pointer m_pwszExposedPath = new Pointer(new WideString());
	private final GUID m_ProviderId = new GUID();
	private final Int32 m_lSnapshotAttributes = new Int32();
	private final Int64 m_tsCreationTimestamp = new Int64();
	private final Int32 m_eStatus = new Int32();

	public _VSS_SNAPSHOT_PROP()
	{
		// The order of this array defines the native memory layout and must match the native
		// record field for field; reordering, adding or dropping an entry shifts every later
		// offset and makes the native call write into the wrong holders.
		init(new Parameter[] { m_SnapshotId, m_SnapshotSetId, m_lSnapshotsCount, m_pwszSnapshotDeviceObject,
				m_pwszOriginalVolumeName, m_pwszOriginatingMachine, m_pwszServiceMachine, m_pwszExposedName,
				m_pwszExposedPath, m_ProviderId, m_lSnapshotAttributes, m_tsCreationTimestamp, m_eStatus });
	}

	/**
	 * @return pointer to the WideString device name of the shadow copy
	 */
	public Pointer getM_pwszSnapshotDeviceObject()
	{
		return m_pwszSnapshotDeviceObject;
	}
}
