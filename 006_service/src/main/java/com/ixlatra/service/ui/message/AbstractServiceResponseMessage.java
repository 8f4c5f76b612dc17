/*
 * Base for service responses that collect error codes and count as a success only while none have
 * been added. Errors live in an insertion-ordered set. Errors that are equal under
 * CPErrors.Error's equals collapse into one entry, and getFirstError returns the earliest one
 * added. The source is transient and is set by the caller. fromObject copies only the error set.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractServiceResponseMessage extends ResponseMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = 795107899307545395L;

    /**
     * Transient, so Java serialization does not keep it.
     */
    private transient Object source;
    private Set<CPErrors.Error> errors = new LinkedHashSet<CPErrors.Error>();

    public boolean isSuccess() {
        // A null set also counts as success. fromObject produces one when it copies from a message
        // whose set was null.
        return errors == null || errors.size() == 0;
    }

    public AbstractServiceResponseMessage addErrors(int... errors) {
        for (int e : errors) {
            this.errors.add(new CPErrors.Error(e, new String[0]));
        }
        return this;
    }

    public AbstractServiceResponseMessage addError(int error, String... params) {
        this.errors.add(new CPErrors.Error(error, params));
        return this;
    }

    public AbstractServiceResponseMessage addError(CPErrors.Error error) {
        this.errors.add(error);
        return this;
    }

    public List<CPErrors.Error> getErrors() {
        return new ArrayList<CPErrors.Error>(errors);
    }

    public CPErrors.Error getFirstError() {
        // Call only once isSuccess is false. On an empty set, iterator().next() throws
        // NoSuchElementException.
        return this.errors.iterator().next();
    }

    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    public void fromObject(Object o) {
        AbstractServiceResponseMessage msg = (AbstractServiceResponseMessage) o;
        // Copies the set rather than sharing it, so a later addError on either message does not
        // affect the other.
        errors = msg.errors == null ? null : new LinkedHashSet<CPErrors.Error>(msg.errors);
    }

}
