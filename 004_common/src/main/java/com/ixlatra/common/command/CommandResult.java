package com.ixlatra.common.command;

/**
 * What a service command hands back to whoever ran it: any value, usually text.
 */
public class CommandResult {

    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return String.valueOf(result);
    }
}
