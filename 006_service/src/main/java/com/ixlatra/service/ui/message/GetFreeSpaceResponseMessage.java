/*
 * Free-space result sent both as a service message and as an event: the path and byte count sit in
 * an object array that is read back by fixed index, and the event methods reuse the class name and
 * the base object.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.utils.LangUtils;

public class GetFreeSpaceResponseMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 1757052535002790674L;

    /**
     * Slot order must match the array built in the two-argument constructor: path first, then free
     * space.
     */
    private static final int PATH_INDEX = 0;
    private static final int FREE_SPACE_INDEX = 1;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(final Path path, final Long freeSpaceInBytes) {
        super(new Object[] {path, freeSpaceInBytes});

    }

    public Path getPath() {
        return (Path) super.get(PATH_INDEX);
    }

    public Long getFreeSpaceInBytes() {
        return (Long) super.get(FREE_SPACE_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    public Object getSource() {
        return super.getObject();
    }

}
