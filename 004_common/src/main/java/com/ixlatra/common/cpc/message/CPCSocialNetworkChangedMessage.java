/*
 * Response message holding users, computers and target computer usages together with a reset flag;
 * CPCLoginResponseMessage can carry one of these. Its collections start as empty lists, but the
 * constructor and setters keep whatever collection they are given, so a caller's own list or null
 * can replace them. fromObject copies the error set and then shares the source's collections.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;

import java.util.ArrayList;
import java.util.Collection;

public class CPCSocialNetworkChangedMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 6587383502221900047L;

    private boolean reset = false;
    private Collection<User> users = new ArrayList<User>();
    private Collection<Computer> computers = new ArrayList<Computer>();
    private Collection<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    public CPCSocialNetworkChangedMessage() {
    }

    /**
     * Takes targetComputerUsages as a raw Collection, so its element type is not checked at
     * compile time, while the getter hands it back typed as TargetComputerUsage. All arguments are
     * kept as given, with no copy and no null check.
     */
    public CPCSocialNetworkChangedMessage(Collection<User> users, Collection<Computer> computers, Collection targetComputerUsages, boolean reset) {
        this.reset = reset;
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
    }

    public boolean isReset() {
        return this.reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public Collection<User> getUsers() {
        return this.users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Computer> getComputers() {
        return this.computers;
    }

    public void setComputers(Collection<Computer> computers) {
        this.computers = computers;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return this.targetComputerUsages;
    }

    public void setTargetComputerUsages(Collection<TargetComputerUsage> targetComputerUsages) {
        this.targetComputerUsages = targetComputerUsages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * After the base copy, the collections are the same objects as the source's, so adding to one
     * message's list also changes the other's.
     */
    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        CPCSocialNetworkChangedMessage msg = (CPCSocialNetworkChangedMessage) obj;
        this.reset = msg.reset;
        this.computers = msg.computers;
        this.users = msg.users;
        this.targetComputerUsages = msg.targetComputerUsages;
    }

    /**
     * Prints each collection in full through its own toString, with reset last; the error set is
     * not printed.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append(("users=")).append(this.users);
        buffer.append(", computers=").append(this.computers);
        buffer.append(", targetComputerUsages=").append(this.targetComputerUsages);
        buffer.append(", reset=").append(this.reset);
        buffer.append(" ]");
        return buffer.toString();
    }

}
