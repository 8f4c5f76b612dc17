/*
 * Defines numeric error codes as int constants in nested interfaces, with each feature group in
 * its own thousand block, from Login (1000s) and Reauthorize (2000s) up to Import (17000s). Error
 * carries one of these codes with optional string parameters. Its equality, hashing and comparison
 * use only the code. isReauthorizeError finds reauthorization failures by the 2000–2999 block
 * alone, so that grouping is a rule new codes must keep. Reauthorize also holds an enum for a
 * locally detected reason that has no numeric code.
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Collection;

/**
 * CPC error codes, grouped by feature.
 */
public interface CPErrors {

    public interface Import {
        public static final int ARCHIVE_NOT_FOUND = 17000;
        public static final int ARCHIVE_ALREADY_EXISTS = 17001;
        public static final int INVALID_ARCHIVE = 17002;
    }

    public interface AddFriendDestination {
        public static final int UNKNONWN_OFFER_CODE = 16000;
        public static final int OWN_COMPUTER = 16001;
    }

    public interface UseDataPassword {
        public static final int INCORRECT_PASSWORD = 15000;
    }

    public interface Config {
        public static final int CONFLICTING_CONFIG = 14000;
    }

    public interface Restore {
        public static final int NO_SPACE = 13000;
        public static final int READ_ONLY = 13001;
        public static final int INCORRECT_GUEST_PASSWORD = 13002;
    }

    public interface PreferencesPanel {
        public static final int MACHINE_NAME_BLANK = 12000;
        public static final int INVALID_DAYS = 12001;
        public static final int BACKUP_WARNING_TOO_LARGE = 12002;
        public static final int MAX_VERSIONS_INVALID = 12003;
        public static final int INVALID_MINUTES = 12004;
        public static final int INVALID_SCAN_TIME = 12005;
        public static final int LOCATION_BIND_FAILED = 12006;
        public static final int NETWORK_PORT_INVALID = 12007;
        public static final int DATA_PASSWORD_ACCOUNT = 12008;
        public static final int INVALID_REGULAR_EXPRESSION = 12009;
    }

    public interface AccountInformation {
        public static final int LICENSE_KEY_INVALID = 11001;
        public static final int SERVER_ADDRESS_MISSING = 11002;
    }

    public interface FriendInvite {
        public static final int BLANK_EMAIL = 10001;
        public static final int INVALID_EMAIL = 10002;
        public static final int FRIENDSHIP_ALREADY_EXISTS = 10003;
    }

    public interface ChangePassword {
        public static final int CURRENT_PASSWORD = 7000;
    }

    public interface LicenseActivation {
        public static final int INELIGIBLE_LICENSE = 6000;
        public static final int LICENSE_DOES_NOT_EXIST = 6001;
        public static final int LICENSE_UNAVAILABLE = 6002;
    }

    public interface Global {
        public static final int LOGIN_REQUIRED = 3000;
        public static final int CPC_UNAVAILABLE = 3001;
        public static final int SYSTEM = 3002;
        public static final int REQUIRED_UPGRADE = 3003;
        public static final int UPGRADING = 3004;
        public static final int INVALID_MANIFEST_PATH = 3005;
        public static final int BLANK_NAME = 3006;
        public static final int DRIVE_PATH_ALREADY_USED = 3007;
    }

    /**
     * Every code here is within 2000–2999; a new Reauthorize code outside that block would not be
     * detected by isReauthorizeError.
     */
    public interface Reauthorize {
        public static final int INVALID_LOGIN_TOKEN = 2000;
        public static final int INVALID_EMAIL = 2001;
        public static final int INACTIVE_EMAIL = 2002;
        public static final int INVALID_COMPUTER = 2003;
        public static final int MISSING_SECURITY_KEY = 2004;
        public static final int SECURITY_KEY_MISMATCH = 2005;
        public static final int PERMISSION_DENIED = 2006;
        public static final int USER_BLOCKED = 2007;
        public static final int INACTIVE_COMPUTER = 2008;

        /**
         * Reasons the service finds itself (no authority error code).
         */
        public enum Local {
            INVALID_MODEL
        }

        /**
         * Aliases the enum value so callers can write Reauthorize.INVALID_MODEL just as they write
         * the int codes.
         */
        public static final Local INVALID_MODEL = Local.INVALID_MODEL;
    }

    public interface Login {
        public static final int BLOCKED_EMAIL = 1001;
        public static final int INVALID_EMAIL = 1002;
        public static final int INVALID_PASSWORD = 1003;
        public static final int DUPLICATE_ACCOUNT = 1004;
        public static final int INVALID_REGISTRATION_KEY = 1005;
        public static final int DUPLICATE_GUID = 1006;
        public static final int INVALID_NAME = 1007;
        public static final int ANONYMOUS_PEER = 1008;
        public static final int COMPUTER_LIMIT_REACHED = 1009;
        public static final int CPC_VERSION_OLD = 1010;
        public static final int CPC_VERSION_NEW = 1011;
        public static final int INVALID_LOGIN_EMAIL = 1012;
        public static final int INVALID_LOGIN_PASSWORD = 1013;
        public static final int LDAP_REQUIRED = 1015;
        public static final int LDAP_ERROR = 1016;
        public static final int DEFERRED_PASSWORD_REQUIRES_LDAP = 1017;
        public static final int INACTIVE_COMPUTER = 1018;
        public static final int PERMISSION_DENIED = 1019;
    }

    /**
     * Serializing an Error includes its params array. It implements Comparable<Integer>, so it is
     * compared with a raw code rather than with another Error.
     */
    public static class Error implements Serializable, Comparable<Integer> {
        private static final long serialVersionUID = -8756073258536031263L;

        final int id;
        final String[] params;

        /**
         * With no params, varargs gives an empty array; passing an explicit null array stores
         * null.
         */
        public Error(final int id, final String... params) {
            this.id = id;
            this.params = params;
        }

        @Override
        public int hashCode() {
            // The hash is the id, consistent with equals, which also ignores params.
            return id;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Error) {
                // Two Errors with id 3002 but different params are equal, so a HashSet keeps only
                // the first one added.
                return this.id == ((Error) obj).id;
            }
            return false;
        }

        public int getId() {
            return id;
        }

        public String[] getParams() {
            return params;
        }

        @Override
        public int compareTo(final Integer o) {
            int thisVal = this.id;
            // Unboxing means a null argument throws NullPointerException; comparing id 3001 with
            // 3000 returns 1.
            int anotherVal = o;
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }

        /**
         * Works on raw Integer codes rather than Error objects and stops at the first code in
         * 2000–2999 inclusive. For [1003, 2005] it returns true at 2005, and for an empty
         * collection it returns false. A null element throws on unboxing.
         */
        public static boolean isReauthorizeError(final Collection<Integer> errors) {
            for (Integer e : errors) {
                if (e >= 2000 && e <= 2999) {
                    return true;
                }
            }
            return false;
        }
    }
}
