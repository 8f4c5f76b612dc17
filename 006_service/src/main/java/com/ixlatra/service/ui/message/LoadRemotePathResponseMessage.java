/*
 * Returns a list of RemotePath entries to the client; the list is stored as given, without a copy,
 * and is null with the default constructor.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.os.file.RemotePath;

import java.util.List;

/**
 * Answer to a LoadRemotePathRequestMessage: the folders on the path and their children.
 */
public class LoadRemotePathResponseMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -1123755467577625885L;

    private List<RemotePath> paths;

    public LoadRemotePathResponseMessage() {
    }

    public LoadRemotePathResponseMessage(List<RemotePath> paths) {
        this.paths = paths;
    }

    @Override
    public void fromObject(Object o) {
        this.paths = ((LoadRemotePathResponseMessage) o).paths;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Shows the whole list, so large results give long strings.
     */
    @Override
    public String toString() {
        return super.toString() + "[ paths=" + paths + " ]";
    }
}
