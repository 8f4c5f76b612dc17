/*
 * Requests the children of one parent path. The String constructor wraps its argument in a Path
 * before storing it. fromObject copies the parent reference from another instance of this class
 * and throws ClassCastException for any other type.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;

public class CPSGetChildrenPathsRequestMessage extends CPSRequestMessage {

    private static final long serialVersionUID = -1524037933020609206L;

    private Path parent;

    public CPSGetChildrenPathsRequestMessage() {
    }

    public CPSGetChildrenPathsRequestMessage(String parent) {
        this(new Path(parent, true));
    }

    public CPSGetChildrenPathsRequestMessage(Path parent) {
        this.parent = parent;
    }

    public void fromObject(Object o) {
        CPSGetChildrenPathsRequestMessage msg = (CPSGetChildrenPathsRequestMessage) o;
        this.parent = msg.getParentPath();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public Path getParentPath() {
        return this.parent;
    }
}
