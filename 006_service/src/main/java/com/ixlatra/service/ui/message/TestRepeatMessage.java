package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.List;

/**
 * A test message: the service answers it with a list of words, to check that tokens travel in order.
 */
public class TestRepeatMessage extends TokenMessage implements IServiceMessage {

    private static final long serialVersionUID = 5312833983790541478L;

    public TestRepeatMessage() {
    }

    public TestRepeatMessage(List<String> tokens) {
        super(tokens.toArray());
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
