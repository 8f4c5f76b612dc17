/*
 * Gives the Java signatures of the coordinator calls that IVssCoordinatorImpl forwards to native
 * vtable slots. Where the implementation wraps an argument in a Pointer, that argument is an
 * out-parameter: the native call writes into the GUID, Int32 or _VSS_SNAPSHOT_PROP object the
 * caller passed in.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.GUID;

/**
 * IVssCoordinator: the shadow copy coordinator of Windows XP.
 */
public interface IVssCoordinator extends IUnknown
{
	public final String INTERFACE_IDENTIFIER = "{DA9F41D4-1A5D-41D0-A614-6DFD78DF5D05}";

	public void startSnapshotSet(GUID snapshotSetId) throws ComException;

	public void addToSnapshotSet(WideString volumeName, GUID providerId, GUID snapshotId) throws ComException;

	/**
	 * async receives the operation handle, and invokeWait on it blocks until the snapshot set is
	 * done.
	 */
	public void doSnapshotSet(IDispatch writerCallback, IVssAsync async) throws ComException;

	public void getSnapshotProperties(GUID snapshotId, _VSS_SNAPSHOT_PROP prop) throws ComException;

	public void deleteSnapshots(GUID sourceObjectId, _VSS_OBJECT_TYPE sourceObjectType, Int32 forceDelete,
			Int32 deletedSnapshots, GUID nonDeletedSnapshotId) throws ComException;

	public void isVolumeSupported(GUID providerId, WideString volumeName, Int32 supportedByThisProvider)
			throws ComException;
}
