/*
 * Reacts to network address changes by force-reconnecting every peer marked as a backup target,
 * but only when at least one added or removed address is not site-local, and at most once per
 * throttle window. startUp resets the last-reconnect timestamp and registers this object with the
 * NetworkInterfaceWatcher, while shutDown unregisters it. Each relevant change goes through the
 * synchronized doReconnect, which reads the throttle from configuration, clamps it to 15–60
 * minutes and compares it with the time since the last reconnect. Both injected dependencies must
 * be set before the first change arrives.
 */
package com.ixlatra.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.peer.PeerService;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The <code>BackupTargetReconnectOnNetworkInterfaceChangesService</code> class watches for network interface changes
 * and, when those changes involve addresses that are not site-local, reconnects to all backup targets.  A throttle is
 * applied to prevent reconnecting repeatedly in rapid succession.
 */
@AuthScope
public class BackupTargetReconnectOnNetworkInterfaceChangesService extends AbstractIdleService implements IAuthorizedService, NetworkInterfaceWatcher.INetworkInterfaceHandler {

    // ************************************************************************
    // Constants
    // ************************************************************************

    private static final Logger log = LoggerFactory.getLogger(BackupTargetReconnectOnNetworkInterfaceChangesService.class);

    /**
     * Bounds used by getReconnectThrottle, in minutes; converted they are 900000 ms and 3600000
     * ms.
     */
    protected final static int BACKUP_TARGET_RECONNECT_THROTTLE_MINIMUM_ALLOWED_VALUE_IN_MINUTES = 15;
    protected final static int BACKUP_TARGET_RECONNECT_THROTTLE_MAXIMUM_ALLOWED_VALUE_IN_MINUTES = 60;

    /**
     * Supplies the peer map whose target entries become the reconnect set.
     */
    private PeerNetwork peerNetwork;
    private PeerService peerService;

    // ************************************************************************
    // Properties
    // ************************************************************************

    @PropertyContainer
    @VisibleForTesting
    public static class Properties {

        /**
         * The default equals the minimum bound, and the value is read again on every reconnect
         * attempt, so a changed setting applies to the next relevant address change.
         */
        @Property(name = "cpc.service.peer.backupTargetReconnectOnNetworkInterfaceChangesThrottleInMinutes", defaultValue = "15", requiresRestart = false)
        @PropertyDescription("The minimum amount of time to wait, in minutes, between backup target reconnects due to network interface changes.")
        public static final TimeProperty BACKUP_TARGET_RECONNECT_THROTTLE_IN_MINUTES = TimeProperty.create(TimeUnit.MINUTES);
    }

    // ************************************************************************
    // Dependencies
    // ************************************************************************

    @Inject
    public void setPeerNetwork(final PeerNetwork peerNetwork) {
        this.peerNetwork = peerNetwork;
    }

    @Inject
    public void setPeerService(final PeerService peerService) {
        this.peerService = peerService;
    }

    // ************************************************************************
    // Members
    // ************************************************************************

    private long lastReconnectInMillis = 0;

    // ************************************************************************
    // AbstractIdleService
    // ************************************************************************

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();

        // With the timestamp at zero, now minus zero is the current epoch time, far beyond 60
        // minutes, so the first relevant change after start always passes the throttle.
        this.lastReconnectInMillis = 0;
        // Registered after the reset so that no callback can run against the previous run's
        // timestamp.
        NetworkInterfaceWatcher.getInstance().addHandler(this);

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        // The timestamp is left as it is here; the next startUp clears it.
        NetworkInterfaceWatcher.getInstance().removeHandler(this);

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    // ************************************************************************
    // INetworkInterfaceHandler
    // ************************************************************************

    /**
     * Invoked when NetworkInterfaceWatcher detects added or removed InetAddresses.  If any of the changed addresses is
     * not site-local, this method asks PeerService to reconnect to all backup targets, subject to a throttle.
     */
    @Override
    public void changedAddresses(final Collection<InetAddress> added, final Collection<InetAddress> removed) {

        // Added and removed addresses count the same way: a change that only swaps one site-local
        // address for another is ignored, but a single non-site-local address on either side
        // triggers a reconnect.
        if (!changedAddressesAreRelevant(Stream.concat(added.stream(), removed.stream()))) {

            log.debug("Ignoring request to reconnect to backup targets, as the changed addresses are not relevant.");
            return;
        }

        doReconnect();
    }

    /*
     * Returns true if any of the changed addresses is not a site-local address
     */
    private static boolean changedAddressesAreRelevant(Stream<InetAddress> changedAddresses) {

        // If both collections are empty, anyMatch returns false, so nothing happens.
        return changedAddresses.anyMatch(Predicate.not(InetAddressUtil::isSiteLocal));
    }

    /*
     * Performs the reconnect logic; synchronized so that concurrent calls to changedAddresses() share the throttle and
     * do not trigger several reconnects in rapid succession.
     */
    private synchronized void doReconnect() {

        final long now = Time.getNowInMillis();
        final long reconnectThrottleInMillis = getReconnectThrottle();

        // The check uses <=, so an interval exactly equal to the throttle is still suppressed:
        // with a 900000 ms throttle and the last reconnect at 1000000, a call at 1900000 is
        // ignored and a call at 1900001 proceeds.
        if (now - lastReconnectInMillis <= reconnectThrottleInMillis) {

            log.debug("Ignoring request to reconnect to backup targets due to network interface changes; reconnect throttle has not been exceeded from the time of the last reconnect.");
            return;
        }

        // The timestamp is stored before any reconnect is attempted, so the window starts even if
        // every reconnect fails. A caller blocked on the lock then sees the new value and backs
        // off.
        lastReconnectInMillis = now;

        final Set<ComputerGuid> guids = getBackupTargetGuids();
        log.info("Reconnecting to backup targets due to network interface changes; guids={}", guids);

        // Each target gets its own try block, so one failing reconnect does not skip the remaining
        // guids. An empty set still consumes the throttle window.
        for (final ComputerGuid guid : guids) {

            try {
                final boolean force = true; // always force the reconnect
                peerService.reconnect(guid, force);
            }
            catch (Exception e) {
                log.warnWithDebugStack("Failed to reconnect to backup target with guid={}!", e, guid);
            }
        }
    }

    /**
     * Gets, from property configuration, the reconnect throttle in milliseconds, clamped to the allowed range.
     *
     * @return the reconnect throttle, in milliseconds
     */
    long getReconnectThrottle() {

        // Example: 5 minutes gives 300000 ms, below 900000, so 900000 is returned. 90 minutes
        // gives 5400000 ms, above 3600000, so 3600000 is returned. 30 minutes gives 1800000 ms,
        // which is returned unchanged.
        final Long propertyValue = Properties.BACKUP_TARGET_RECONNECT_THROTTLE_IN_MINUTES.getMillis();
        final long minValue = TimeUnit.MILLISECONDS.convert(BACKUP_TARGET_RECONNECT_THROTTLE_MINIMUM_ALLOWED_VALUE_IN_MINUTES, TimeUnit.MINUTES);
        final long maxValue = TimeUnit.MILLISECONDS.convert(BACKUP_TARGET_RECONNECT_THROTTLE_MAXIMUM_ALLOWED_VALUE_IN_MINUTES, TimeUnit.MINUTES);

        if (propertyValue < minValue) {

            log.debug("Reconnect property set below minimum allowable value. Ignoring value={} and returning {} instead", propertyValue, minValue);
            return minValue;
        }

        if (propertyValue > maxValue) {

            log.debug("Reconnect property set above maximum allowable value. Ignoring value={} and returning {} instead", propertyValue, maxValue);
            return maxValue;
        }

        return propertyValue;
    }

    /**
     * Returns the Set of backup target guids against which the source should reconnect.
     */
    private Set<ComputerGuid> getBackupTargetGuids() {

        // Only peers whose connect info reports isTarget are kept. Collecting into a Set means a
        // guid that appears in several entries is reconnected only once.
        return peerNetwork.getPeerConnectInfos().values().stream()
                .filter(PeerConnectInfo::isTarget)
                .map(PeerConnectInfo::getGuid)
                .collect(Collectors.toSet());
    }
}
