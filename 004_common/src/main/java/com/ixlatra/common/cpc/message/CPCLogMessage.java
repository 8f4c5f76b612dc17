/*
 * Secure request carrying a log record: its text, a java.util.logging Level, an optional Throwable
 * and a list of LogHandlerError. The constructor sets the first three, while errors is set only
 * through setErrors or fromObject.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.cpc.LogHandlerError;
import com.renrilin.messaging.security.ISecureMessage;

import java.util.List;
import java.util.logging.Level;

public class CPCLogMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = 1302410509262730868L;

    private String message;

    private Level level;

    private Throwable exception;

    private List<LogHandlerError> errors;

    public CPCLogMessage() {
    }

    public CPCLogMessage(String message, Level level, Throwable exception) {
        this.message = message;
        this.level = level;
        this.exception = exception;
    }

    @Override
    public void fromObject(Object o) {
        CPCLogMessage msg = (CPCLogMessage) o;
        this.message = msg.message;
        this.level = msg.level;
        this.exception = msg.exception;
        // All four fields are copied by reference, so the list and the throwable are shared with
        // the source message.
        this.errors = msg.errors;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * The setter takes an Exception while the field and getter use Throwable, so a Throwable that
     * is not an Exception can only arrive through the constructor or fromObject.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<LogHandlerError> getErrors() {
        return errors;
    }

    public void setErrors(List<LogHandlerError> errors) {
        this.errors = errors;
    }
}
