/*
 * Defines what callers can read about a computer: its GUID, user, name, address, roles and
 * connection state, plus the keys it stores in its properties map. The disconnect code and
 * reconnect time are default methods that keep their values only in that map, so an implementation
 * needs just getProperties. Computer supplies its own versions with the same behaviour.
 */
package com.ixlatra.common;

import com.renrilin.backup.identity.Identity;

import java.util.Properties;

/**
 * IComputer interface.
 *
 */
public interface IComputer extends ICPCApi, Identity {

      ////////////////////////////
     //
     // Constants
     //

    /**
     * The initial CPC guid.
     */
    public static final long INITIAL_CPC_GUID = 42;

      ///////////////////////////
     //
     // Nested Types
     //

    public enum DisconnectedCode {
        /**
         * NONE is what getDisconnectedCode returns when no code has been stored.
         */
        NONE, CONNECTED, OLD_VERSION, NEW_VERSION, UNREACHABLE
    }

    /**
     * Short keys into the properties map. Flag keys such as ME, CPC and OWN hold the text true
     * when set; the others hold text values such as a GUID, a code name or a host and port.
     */
    public interface Property {
        public static final String PUBLIC_ADDRESS = "PA";
        public static final String SELF = "ME";
        public static final String CPC = "CPC";
        public static final String OWN = "OWN";
        public static final String DISCONNECTED_CODE = "DCODE";
        public static final String RECONNECT_TIME = "RTIME";
        // Roles of a server of a provider cluster (see ProviderSocialNetworkModel).
        public static final String SERVER = "SERVER";
        public static final String PROVIDER_AUTHORITY = "PAUTH";
        public static final String PROVIDER_DESTINATION = "PDEST";
        public static final String PROVIDER_AUTHORITY_GUID = "PAGUID";
        public static final String STORAGE_SERVER = "STORAGE";
        public static final String RESTORE_SERVER = "RESTORE";
        public static final String DESTINATION_GUID = "DGUID";
    }

      //////////////////////////////
     //
     // API
     //

    long getGuid();

    int getUserId();

    String getName();

    String getAddress();

    int getPort();

    boolean isSelf();

    boolean isOwn();

    boolean isCpc();

    boolean isSource();

    boolean isTarget();

    boolean isConnected();

    boolean isAvailableTarget();

    boolean isDeleted();

    Properties getProperties();

    /**
     * Why this computer is not connected; kept in the properties under DCODE.
     */
    default DisconnectedCode getDisconnectedCode() {
        // valueOf throws IllegalArgumentException for stored text that is not a constant name.
        return DisconnectedCode.valueOf(getProperties().getProperty(Property.DISCONNECTED_CODE, DisconnectedCode.NONE.name()));
    }

    default void setDisconnectedCode(DisconnectedCode code) {
        // A null code is stored as NONE.
        getProperties().setProperty(Property.DISCONNECTED_CODE, (code != null ? code : DisconnectedCode.NONE).name());
    }

    /**
     * When to try connecting again (milliseconds); kept in the properties under RTIME.
     */
    default long getReconnectTime() {
        // A missing key gives 0, and non-numeric text throws NumberFormatException.
        return Long.parseLong(getProperties().getProperty(Property.RECONNECT_TIME, "0"));
    }

    default void setReconnectTime(long time) {
        getProperties().setProperty(Property.RECONNECT_TIME, "" + time);
    }

}
