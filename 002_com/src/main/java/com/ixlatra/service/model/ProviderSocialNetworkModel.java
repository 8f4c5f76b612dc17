/*
 * Wraps a SocialNetworkModel for one provider cluster, identified by the GUID passed at
 * construction. updateProviderSocialNetwork marks incoming server computers with provider roles
 * and the cluster GUID, and gives authority-only servers a destination GUID taken from the target
 * usages. It then hands users, computers, usages and plan maps to the wrapped model. Every method
 * that reads or writes the wrapped model, except log, locks on it, so updates and reads do not
 * interleave.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProviderSocialNetworkModel extends Model {
    private static final long serialVersionUID = 2217285712987727006L;
    private static final Logger log = LoggerFactory.getLogger(ProviderSocialNetworkModel.class);

    private final long providerClusterGuid;
    /**
     * Created once and never reassigned, so it serves as a stable lock object for every
     * synchronized block here.
     */
    private final SocialNetworkModel providerSocial = new SocialNetworkModel();

    public ProviderSocialNetworkModel(long providerClusterGuid) {
        this.providerClusterGuid = providerClusterGuid;
    }

    public void init() {
        // init passes null to the wrapped model's own init.
        providerSocial.init(null);
    }

    public long getProviderClusterGuid() {
        return providerClusterGuid;
    }

    public SocialNetworkModel getProviderSocial() {
        return providerSocial;
    }

    /**
     * Returns the first match in getComputers order, or null when there is none.
     */
    public Computer getProviderAuthority() {
        synchronized (providerSocial) {
            for (Computer c : providerSocial.getComputers()) {
                if (c.isProviderAuthority()) {
                    return c;
                }
            }
            return null;
        }
    }

    public void updateProviderSocialNetwork(Collection<User> users, Collection<Computer> computers, Collection<TargetComputerUsage> targetComputerUsages, Map<Long, Long> backupSetIdPlanUids, Map<Long, Set<Long>> planUidDestinationIds) {
        synchronized (providerSocial) {
            // The passed Computer objects are changed in place before update receives them, so
            // callers also see the flags set on their own instances.
            for (Computer c : computers) {
                if (c.isServer()) {
                    // These setters are only ever called with true here, so a flag that is already
                    // set is never cleared by this loop. Non-server computers pass through
                    // unchanged.
                    if (c.isCpc()) {
                        c.setProviderAuthority(true);
                    }
                    if (c.isAvailableTarget()) {
                        c.setProviderDestination(true);
                    }
                    c.setProviderAuthorityGuid(providerClusterGuid);
                    c.setStorageServer(true);

                    // set destination server addresses for authority cluster
                    if (c.isProviderAuthority() && !c.isProviderDestination()) {
                        Long providerDestinationGuid = getProviderDestinationGuid(c, targetComputerUsages);
                        if (providerDestinationGuid != null) {
                            c.setRestoreServer(true);
                            c.setDestinationGuid(providerDestinationGuid);
                        }
                    }
                }
            }
            providerSocial.update(users, computers, targetComputerUsages, true);
            providerSocial.setBackupSetIdPlanUids(backupSetIdPlanUids);
            providerSocial.setPlanUidTargetComputerGuids(planUidDestinationIds);
        }
    }

    /**
     * The first usage whose target GUID equals the computer's GUID wins, and the result is null
     * when none match. For example, with usages targeting 7 and 9 and a computer with GUID 9, the
     * result is the second usage's destination GUID, which may itself be null.
     */
    private static Long getProviderDestinationGuid(Computer c, Collection<TargetComputerUsage> targetComputerUsages) {
        for (TargetComputerUsage usage : targetComputerUsages) {
            if (usage.getTargetGuid() == c.getGuid()) {
                return usage.getDestinationGuid();
            }
        }
        return null;
    }

    public List<Computer> getProviderServers() {
        synchronized (providerSocial) {
            // The result is a new list built under the lock, so later updates do not change what
            // the caller holds.
            List<Computer> servers = new ArrayList<Computer>();
            for (Computer computer : providerSocial.getComputers()) {
                if (computer.isServer()) {
                    servers.add(computer);
                }
            }
            return servers;
        }
    }

    public boolean hasNullAddressDestinations() {
        synchronized (providerSocial) {
            List<Computer> computers = providerSocial.getComputers();
            return SocialNetworkModel.hasNullAddressDestinations(computers);
        }
    }

    /**
     * In order to navigate to a destination server for a target or an authority cluster we need to know the target guid
     * of the destination server and the destination guid of the cluster. We can determine this from usages. The target
     * guid of the destination server is the usage.targetGuid and the destination guid of the cluster is the
     * usage.destinationGuid.
     *
     * @return The target usages that have a destination guid.
     */
    public List<TargetComputerUsage> getProviderDestinationUsages() {
        // Usages with a null destination GUID are excluded, and the result is a new list.
        synchronized (providerSocial) {
            List<TargetComputerUsage> serverUsages = new ArrayList<TargetComputerUsage>();
            for (TargetComputerUsage usage : providerSocial.getTargetComputerUsages()) {
                if (usage.getDestinationGuid() != null) {
                    serverUsages.add(usage);
                }
            }
            return serverUsages;
        }
    }

    /**
     * Nothing here catches exceptions, so a failure in the wrapped model's log reaches the caller.
     */
    public void log(Logger log) {
        log.info("ProviderSocialNetworkModel.providerClusterGuid=" + providerClusterGuid);
        providerSocial.log(log);
        log.info("ProviderSocialNetworkModel =END=");
    }
}
