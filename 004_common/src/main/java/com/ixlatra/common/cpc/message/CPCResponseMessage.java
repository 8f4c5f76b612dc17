/*
 * Base for response messages that reports success through a set of integer error codes. Any added
 * code makes isSuccess false. Subclasses that override fromObject call this one first to carry the
 * set across.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerResponseMessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class CPCResponseMessage extends PeerResponseMessage implements ICPCSourceMessage {
    private static final long serialVersionUID = 2840387338706071792L;

    private Set<Integer> errors = new HashSet<Integer>();

    @Override
    public void fromObject(Object obj) {
        CPCResponseMessage msg = (CPCResponseMessage) obj;
        // The set is shared, not copied, so an error added to either message afterwards shows in
        // both.
        this.errors = msg.errors;
    }

    @Override
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /**
     * Returns the live set, so changes made through it also change isSuccess.
     */
    public Set errorSet() {
        return errors;
    }

    public void addError(Integer error) {
        errors.add(error);
    }

    /**
     * The set is a HashSet, so the code returned is whichever one the iterator yields first, not
     * the first one added; the result is null when there are no errors.
     */
    public Integer firstError() {
        Integer result = null;
        Iterator iter = errors.iterator();
        if (iter.hasNext()) {
            result = (Integer) iter.next();
        }
        return result;
    }

    public boolean contains(Integer error) {
        return errors.contains(error);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[").append("errors=").append(errors).append("]");
        return buffer.toString();
    }
}
