/*
 * Base for CPS responses that carries a set of integer error codes. A response counts as
 * successful exactly when that set is empty, and adding a duplicate code leaves the set unchanged.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.peer.message.PeerResponseMessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class CPSResponseMessage extends PeerResponseMessage {
    private static final long serialVersionUID = -820155969112183649L;

    private Set<Integer> errors = new HashSet<Integer>();

    public void fromObject(Object o) {
        CPSResponseMessage msg = (CPSResponseMessage) o;
        // Shares the source's set rather than copying it, so later addError calls on either
        // message affect both.
        this.errors = msg.errors;
    }

    public boolean isSuccess() {
        return this.errors.isEmpty();
    }

    public Set errorSet() {
        return this.errors;
    }

    public void addError(Integer error) {
        this.errors.add(error);
    }

    /**
     * Returns null when there are no errors. Otherwise it returns whichever element the HashSet
     * iterator yields first, which need not be the first one added.
     */
    public Integer firstError() {
        Integer result = null;
        Iterator iter = this.errors.iterator();
        if (iter.hasNext()) {
            result = (Integer) iter.next();
        }
        return result;
    }

    public boolean contains(Integer error) {
        return this.errors.contains(error);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[")
                .append("errors=").append(this.errors)
                .append("]");
        return buffer.toString();
    }
}
