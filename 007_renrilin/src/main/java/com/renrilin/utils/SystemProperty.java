/*
 * Holds the string keys of the JVM system properties that the SystemProperties getters look up,
 * plus a few numeric defaults to pass as fallbacks; for example, isPrdEnv and isDevEnv read
 * BUILD_ENV.
 */
package com.renrilin.utils;

public interface SystemProperty {
	public static final String EMAIL_HOST_NAME = "c42.system.email.host";
	public static final String EMAIL_USER_NAME = "c42.system.email.username";
	public static final String EMAIL_PASSWORD = "c42.system.email.password";
	public static final String EMAIL_DISCONNECT_DELAY = "c42.system.email.disconnectDelay";
	public static final long EMAIL_DISCONNECT_DELAY_DEFAULT = 120000;
	public static final String EMAIL_RETRY_DELAY = "c42.system.email.retry.delayInMillis";
	/**
	 * The l suffix makes this long arithmetic: 1800000 / 2 = 900000, which is 15 minutes if read
	 * as milliseconds, as the key name says.
	 */
	public static final long EMAIL_RETRY_DELAY_DEFAULT = 1800000l / 2;
	public static final String EMAIL_RETRY_COUNT = "c42.system.email.retry.count";// 48 hrs of retries.
	/**
	 * 48 * 4 = 192 retries; at the 15-minute default delay this spans 48 hours.
	 */
	public static final int EMAIL_RETRY_COUNT_DEFAULT = 48 * 4;
	public static final String ERROR_EMAIL_SENDER = "c42.system.error.email.sender";
	public static final String ERROR_EMAIL_RECIPIENT = "c42.system.error.email.recipient";
	public static final String ERROR_EMAIL_ENABLED = "c42.system.error.email.enabled";
	public static final String ERROR_EMAIL_DELAY = "c42.system.error.email.delay";
	public static final String EMAIL_DISABLED = "c42.system.email.disabled";

	/**
	 * isPrdEnv and isDevEnv treat an unset value as "dev" and compare ignoring case;
	 * isDevEnvSpecified is false when it is unset.
	 */
	public static final String BUILD_ENV = "c42.system.build.env";
	public static final String HOST = "c42.system.host";
	public static final String FARM_JNDI_HOSTS = "c42.system.farm.jndi.hosts"; // these system property holds the jndi hosts
	public static final String SERVER_PORT_PREFIX = "jboss.port.prefix"; // server port prefix (eg 200 for 200(0)) for the servces invocation
	public static final String SSL_ENABLED = "c42.system.ssl.enabled";
	public static final String SSL_HOST = "c42.system.ssl.host";
	public static final String NOW = "c42.system.now";

	public static final String BATCH_JOB_STATUS_ROOT_DIR = "c42.batchjob.status.dir";
	/**
	 * The standard JVM key, the same one that getUserName reads.
	 */
	public static final String USER_NAME = "user.name";

	public static final String UPGRADE_DIR = "c42.upgrade.path";
	public static final String UPGRADE_KEEP = "c42.upgrade.numOldUpgradesToKeep";
	public static final String COMMON_DATA_FOLDER = "c42.app.commonDataFolder";
}
