/*
 * Base event message whose first token is a computer guid. The guid constructor stores it both as
 * a token and in a field. fromBytes restores the field by parsing the first token.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public abstract class ComputerTokenMessage extends TokenMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -7000997651981402044L;

    /**
     * Stays -1 when built with no arguments or from a values array, until fromBytes reads a guid.
     */
    private long guid = -1;

    public ComputerTokenMessage() {
    }

    public ComputerTokenMessage(long guid) {
        super(new Object[] { new Long(guid) });
        this.guid = guid;
    }

    public ComputerTokenMessage(Object[] values) {
        super(values);
    }

    public Object getSource() {
        // The message is its own event source.
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public long getGuid() {
        return this.guid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        String strId = tokens.nextToken();
        if (strId != null) {
            guid = new Long(strId);
        }
    }

}
