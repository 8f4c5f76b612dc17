package com.ixlatra.common.cpc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * One kind of error the service logged, with how often it happened since the last report to the
 * CPC. Only the exception's text and stack trace are kept, not the throwable itself.
 */
public class LogHandlerError implements Serializable {
    private static final long serialVersionUID = -4399281766318862457L;

    private final String error;

    private final String stackTrace;

    private int count;

    public LogHandlerError(Throwable thrown) {
        this.error = String.valueOf(thrown);
        final StringWriter sw = new StringWriter();
        if (thrown != null) {
            thrown.printStackTrace(new PrintWriter(sw));
        }
        this.stackTrace = sw.toString();
    }

    public void incrementCount() {
        count++;
    }

    public int getCount() {
        return count;
    }

    public String getError() {
        return error;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        return "LogHandlerError[ count=" + count + ", error=" + error + " ]";
    }
}
