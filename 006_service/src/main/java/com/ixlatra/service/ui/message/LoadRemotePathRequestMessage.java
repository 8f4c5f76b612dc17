/*
 * Request message naming a remote path to load, a flag for also loading parent paths, and a
 * java.io.FileFilter; fields are set only in the constructor and copied field by field by
 * fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.io.FileFilter;

public class LoadRemotePathRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3466948857787755844L;

    private String path;

    /**
     * Set from the constructor's parents argument; false after the no-argument constructor.
     */
    private boolean parentPaths;

    private FileFilter filter;

    public LoadRemotePathRequestMessage() {
    }

    public LoadRemotePathRequestMessage(final String path, final boolean parents, final FileFilter filter) {
        this.path = path;
        this.parentPaths = parents;
        this.filter = filter;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isParentPaths() {
        return this.parentPaths;
    }

    public FileFilter getFilter() {
        return this.filter;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException for any other type; base-class fields are not copied
        // here.
        final LoadRemotePathRequestMessage msg = (LoadRemotePathRequestMessage) obj;
        this.path = msg.path;
        this.parentPaths = msg.parentPaths;
        this.filter = msg.filter;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
