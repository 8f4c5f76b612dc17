package com.ixlatra.common.cps.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Answer to a CPSGetRootPathsRequestMessage: the root paths (drives, volumes) of this computer.
 */
public class CPSGetRootPathsResponseMessage extends CPSResponseMessage {
    private static final long serialVersionUID = -3171040853451289164L;

    private ArrayList<RemotePath> paths = new ArrayList<RemotePath>();

    public CPSGetRootPathsResponseMessage() {
    }

    /**
     * The paths are copied into a list of their own, so any collection (e.g. a map's values) can
     * be passed and still be serialized.
     */
    public CPSGetRootPathsResponseMessage(Collection<RemotePath> paths) {
        this.paths = new ArrayList<RemotePath>(paths);
    }

    public Collection<RemotePath> getPaths() {
        return paths;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.paths = ((CPSGetRootPathsResponseMessage) o).paths;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
