package com.renrilin.io;

/**
 * Thrown by a {@link Control} check to stop the work that asked. An IOException, so work that
 * reads or writes files passes it on like any other I/O failure.
 */
public class ControlException extends java.io.IOException {
    private static final long serialVersionUID = -7460203040787734432L;

    public ControlException() {
        super();
    }

    public ControlException(String message) {
        super(message);
    }

    public ControlException(String message, Throwable cause) {
        super(message, cause);
    }
}
