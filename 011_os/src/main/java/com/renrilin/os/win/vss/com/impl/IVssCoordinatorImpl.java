/*
 * Binds each IVssCoordinator method to a fixed slot of the native coordinator vtable and wraps its
 * arguments as JNIWrapper parameters. Inputs go by value or as const pointers. Outputs go as
 * writable Pointers around holders the caller owns. VSSCoordinator.create builds instances through
 * the CLSID constructor; the other constructors wrap an existing interface.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation of IVssCoordinator. Slots after IUnknown's three: 3 SetContext, 4
 * StartSnapshotSet, 5 AddToSnapshotSet, 6 DoSnapshotSet, 7 GetSnapshotProperties, 8 ExposeSnapshot,
 * 9 ImportSnapshots, 10 Query, 11 DeleteSnapshots, 12 BreakSnapshotSet, 13 IsVolumeSupported.
 */
public class IVssCoordinatorImpl extends IUnknownImpl implements IVssCoordinator
{
	private static final IID _iid = IID.create(IVssCoordinator.INTERFACE_IDENTIFIER);

	public IVssCoordinatorImpl()
	{
	}

	protected IVssCoordinatorImpl(IUnknownImpl that) throws ComException
	{
		super(that);
	}

	public IVssCoordinatorImpl(IUnknown that) throws ComException
	{
		super(that);
	}

	public IVssCoordinatorImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
	{
		super(clsid, dwClsContext);
	}

	public void startSnapshotSet(GUID snapshotSetId) throws ComException
	{
		// The native call writes the new set's GUID into the caller's snapshotSetId.
		invokeStandardVirtualMethod(4, (byte) 2, new Parameter[] { new Pointer(snapshotSetId) });
	}

	public void addToSnapshotSet(WideString volumeName, GUID providerId, GUID snapshotId) throws ComException
	{
		// volumeName goes as a const pointer and providerId by value; the native call writes the
		// new snapshot's ID into snapshotId.
		invokeStandardVirtualMethod(5, (byte) 2, new Parameter[] { new Pointer.Const(volumeName), providerId,
				new Pointer(snapshotId) });
	}

	public void doSnapshotSet(IDispatch writerCallback, IVssAsync async) throws ComException
	{
		// A null writerCallback is sent as a null pointer, not as a wrapped object; async is
		// passed by address so the native call can store the operation handle in it.
		invokeStandardVirtualMethod(6, (byte) 2, new Parameter[] {
				writerCallback == null ? PTR_NULL : (Parameter) writerCallback, new Pointer((Parameter) async) });
	}

	public void getSnapshotProperties(GUID snapshotId, _VSS_SNAPSHOT_PROP prop) throws ComException
	{
		// snapshotId goes by value and prop is filled in place; its string fields are pointers,
		// read for example through getM_pwszSnapshotDeviceObject.
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { snapshotId, new Pointer(prop) });
	}

	public void deleteSnapshots(GUID sourceObjectId, _VSS_OBJECT_TYPE sourceObjectType, Int32 forceDelete,
			Int32 deletedSnapshots, GUID nonDeletedSnapshotId) throws ComException
	{
		// The first three arguments go by value; the native call writes the deleted count and the
		// ID of a snapshot it could not delete into deletedSnapshots and nonDeletedSnapshotId.
		invokeStandardVirtualMethod(11, (byte) 2, new Parameter[] { sourceObjectId, sourceObjectType, forceDelete,
				new Pointer(deletedSnapshots), new Pointer(nonDeletedSnapshotId) });
	}

	public void isVolumeSupported(GUID providerId, WideString volumeName, Int32 supportedByThisProvider)
			throws ComException
	{
		// The native answer is written into supportedByThisProvider.
		invokeStandardVirtualMethod(13, (byte) 2, new Parameter[] { providerId, new Pointer.Const(volumeName),
				new Pointer(supportedByThisProvider) });
	}

	public IID getIID()
	{
		return _iid;
	}

	public Object clone()
	{
		return new IVssCoordinatorImpl(this);
	}
}
