package com.ixlatra.common;

import java.util.Properties;

public interface IUser extends ICPCApi {

      //////////////////////////////
     //
     // Constants
     //

    /**
     * User ID for CPC user
     */
    public static final int CPC = 1;

    /**
     * User ID for dev user
     */
    public static final int DEV_USER = 42;

    /**
     * For user offers, -1 means use automatic offer allocation
     */
    public static final int OFFERED_BYTES_AUTOMATIC = -1;

    public static final String CPC_EMAIL = "support@vendor.example";

      //////////////////////////
     //
     // Nested Types
     //

    public interface Property {
        /**
         * Keys into a user's properties map; changing one hides values stored under the old key.
         */
        public static final String NICKNAME = "NN";
        public static final String REQUEST_SPACE_CODE = "RS";
        public static final String INITIATOR = "II"; // initiator inviter
        public static final String EMAIL_FROM_AUTHORITY_LOCATION_CONFIG = "CONFIG_EMAIL";
        public static final String LDAP = "LDAP";
    }

    /**
     * Short codes compared as strings; changing a value changes what stored codes match.
     */
    public interface RequestSpaceCode {
        /** User requested space. */
        public static final String REQUESTED = "R";
        /** User fulfilled a request for space. */
        public static final String FULFILLED = "F";
        /** User denied a request for space. */
        public static final String DENIED = "D";
    }

    public interface FriendshipStatus {
        /** We have invited them but they have not yet responded */
        public static final String INVITED = "I";
        /** The remote user has accepted our invitation */
        public static final String ACCEPTED = "A";
        /** The remote user has declined our invitation */
        public static final String DECLINED = "D";
    }

      //////////////////////////
     //
     // API
     //

    int getUserId();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getOrgName();

    String getNickname();

    boolean isInvited();

    boolean isAccepted();

    boolean isDeclined();

    boolean isOffered();

    long getOfferedBytes();

    boolean isRequestForSpace();

    boolean isLdap();

    Properties getProperties();

}
