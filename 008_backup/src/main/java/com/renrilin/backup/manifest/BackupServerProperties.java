/*
 * Gives typed access to a flat properties store inherited from BackupArchiveProperties, using
 * fixed string keys. Each setter turns its value into a String with String.valueOf or UTF-8
 * decoding, stores it, and returns the object so calls can be chained. Getters parse the value
 * back through utils and supply a default when the key is absent. The keys fall into five groups:
 * allotted capacity, the replace-manifest and maintenance flags, identity fields copied to and
 * from BackupSourceIdentityProperties, scan-usage counters, and running compaction statistics. The
 * compaction setter and getter read and write the same eight keys in the same order.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public final class BackupServerProperties extends BackupArchiveProperties
{
	private static final long serialVersionUID = -2029975622820235400L;
	private static final Logger log = Logger.getLogger(BackupServerProperties.class.getName());

	/**
	 * Key names live in nested interfaces, whose fields are implicitly public static final. The
	 * dotted prefixes running.compact., usage. and maintenance. keep the groups apart in the one
	 * flat map, while the identity keys and the two top-level keys have no prefix.
	 */
	private interface Keys
	{
		String allottedCapacity = "allottedCapacity";
		String replaceManifest = "replaceManifest";
		interface RunningCompact
		{
			String lastCompactTimestamp = "running.compact.lastCompactTimestamp";
			String numBlocks = "running.compact.numBlocks";
			String numBlocksCompleted = "running.compact.numBlocksCompleted";
			String numBlocksToCompact = "running.compact.numBlocksToCompact";
			String numBlocksCompacted = "running.compact.numBlocksCompacted";
			String numBlocksFailedChecksum = "running.compact.numBlocksFailedChecksum";
			String bytesRemoved = "running.compact.bytesRemoved";
			String totalBytes = "running.compact.totalBytes";
		}

		interface Maintenance
		{
			String maintenanceRequired = "maintenance.required";
		}

		interface BackupSourceUsage
		{
			String numFilesScanned = "usage.numFilesScanned";
			String numBytesScanned = "usage.numBytesScanned";
			String numRemainingFiles = "usage.numRemainingFiles";
			String numRemainingBytes = "usage.numRemainingBytes";
		}

		interface BackupSourceIdentity
		{
			String email = "email";
			String orgName = "orgName";
			String orgId = "orgId";
			String parentOrgId = "parentOrgId";
			String userPassword = "userPassword";
			String guid = "guid";
			String targetGuid = "targetGuid";
			String dataKey = "dataKey";
			String privateDataPassword = "privateDataPassword";
		}
	}

	/**
	 * Written by initDefaults and returned by getAllottedCapacity when the key is missing.
	 */
	public static final long DEFAULT_CAPACITY = -1L;

	public BackupServerProperties(Properties props)
	{
		super(props);
	}

	public BackupServerProperties(File propertiesFile)
	{
		super(propertiesFile);
	}

	@Override
	public void clear()
	{
		// This override zeroes the four usage counters and then delegates to the superclass clear;
		// it does not touch the compaction or identity keys itself.
		setNumFilesScanned(0);
		setNumBytesScanned(0);
		setNumRemainingFiles(0);
		setNumRemainingBytes(0);
		super.clear();
	}

	@Override
	protected void initDefaults()
	{
		// Superclass defaults are set first, then this class's: capacity -1 and both flags false.
		// Both flag setters log at info level, so every call to this method writes two log lines
		// that include getPath().
		super.initDefaults();
		setAllottedCapacity(DEFAULT_CAPACITY);
		setReplaceManifest(false);
		setMaintenanceRequired(false);
	}

	public final long getAllottedCapacity()
	{
		return utils.getOptionalLong(Keys.allottedCapacity, DEFAULT_CAPACITY);
	}

	public final BackupServerProperties setAllottedCapacity(long allottedCapacity)
	{
		setProperty(Keys.allottedCapacity, String.valueOf(allottedCapacity));
		return this;
	}

	public final String getEmail()
	{
		return getProperty(Keys.BackupSourceIdentity.email);
	}

	public final BackupServerProperties setEmail(String email)
	{
		// The email, org name and user password strings go through setNotNullProperty. Numeric
		// fields are always written with String.valueOf, so an org id stored as 0 and a missing
		// org id both read back as 0.
		setNotNullProperty(Keys.BackupSourceIdentity.email, email);
		return this;
	}

	public final String getOrgName()
	{
		return getProperty(Keys.BackupSourceIdentity.orgName);
	}

	public final BackupServerProperties setOrgName(String orgName)
	{
		setNotNullProperty(Keys.BackupSourceIdentity.orgName, orgName);
		return this;
	}

	public final int getOrgId()
	{
		return utils.getOptionalInt(Keys.BackupSourceIdentity.orgId, 0);
	}

	public final BackupServerProperties setOrgId(int orgId)
	{
		setProperty(Keys.BackupSourceIdentity.orgId, String.valueOf(orgId));
		return this;
	}

	public final int getParentOrgId()
	{
		return utils.getOptionalInt(Keys.BackupSourceIdentity.parentOrgId, 0);
	}

	public final BackupServerProperties setParentOrgId(int parentOrgId)
	{
		setProperty(Keys.BackupSourceIdentity.parentOrgId, String.valueOf(parentOrgId));
		return this;
	}

	public final String getUserPassword()
	{
		return getProperty(Keys.BackupSourceIdentity.userPassword);
	}

	public final BackupServerProperties setUserPassword(String userPassword)
	{
		setNotNullProperty(Keys.BackupSourceIdentity.userPassword, userPassword);
		return this;
	}

	public final long getGuid()
	{
		return utils.getOptionalLong(Keys.BackupSourceIdentity.guid, 0);
	}

	public final BackupServerProperties setGuid(long guid)
	{
		setProperty(Keys.BackupSourceIdentity.guid, String.valueOf(guid));
		return this;
	}

	public final long getTargetGuid()
	{
		return utils.getOptionalLong(Keys.BackupSourceIdentity.targetGuid, 0);
	}

	public final BackupServerProperties setTargetGuid(long targetGuid)
	{
		setProperty(Keys.BackupSourceIdentity.targetGuid, String.valueOf(targetGuid));
		return this;
	}

	public final byte[] getDataKey()
	{
		// The data key is kept as text: setDataKey decodes the bytes with Utf8.newString, and this
		// getter encodes them again with Utf8.getBytes. A missing entry, or one LangUtils.hasValue
		// rejects, gives null rather than an empty array.
		String keyString = getProperty(Keys.BackupSourceIdentity.dataKey);
		if (LangUtils.hasValue(keyString))
		{
			return Utf8.getBytes(keyString);
		}
		return null;
	}

	public final BackupServerProperties setDataKey(byte[] dataKey)
	{
		String keyString = Utf8.newString(dataKey);
		setProperty(Keys.BackupSourceIdentity.dataKey, keyString);
		return this;
	}

	public final boolean isPrivateDataPassword()
	{
		return utils.getOptionalBoolean(Keys.BackupSourceIdentity.privateDataPassword, false);
	}

	public final BackupServerProperties setPrivateDataPassword(boolean privateDataPassword)
	{
		setProperty(Keys.BackupSourceIdentity.privateDataPassword, String.valueOf(privateDataPassword));
		return this;
	}

	public final boolean isReplaceManifest()
	{
		return utils.getOptionalBoolean(Keys.replaceManifest, false);
	}

	public final BackupServerProperties setReplaceManifest(boolean value)
	{
		// Each change is logged with the backing path, so flag flips can be traced per properties
		// file.
		log.info("Setting REPLACE MANIFEST INDICATOR to " + value + ", " + getPath());
		setProperty(Keys.replaceManifest, String.valueOf(value));
		return this;
	}
	
	public final boolean isMaintenanceRequired()
	{
		return utils.getOptionalBoolean(Keys.Maintenance.maintenanceRequired, false);
	}

	public final BackupServerProperties setMaintenanceRequired(boolean value)
	{
		log.info("Setting MAINT REQUIRED to " + value + ", " + getPath());
		setProperty(Keys.Maintenance.maintenanceRequired, String.valueOf(value));
		return this;
	}

	/**
	 * Copies the nine identity fields from sp; the source's getSourceGuid value is stored under
	 * the plain guid key. getBackupSourceIdentityProperties reads the same nine keys back, so the
	 * two methods round-trip an identity.
	 */
	public final BackupServerProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties sp)
	{
		// Backup source identity related
		setEmail(sp.getEmail());
		setOrgName(sp.getOrgName());
		setOrgId(sp.getOrgId());
		setParentOrgId(sp.getParentOrgId());
		setUserPassword(sp.getUserPassword());
		setGuid(sp.getSourceGuid());
		setTargetGuid(sp.getTargetGuid());
		setDataKey(sp.getDataKey());
		setPrivateDataPassword(sp.isPrivateDataPassword());
		return this;
	}

	public final BackupSourceIdentityProperties getBackupSourceIdentityProperties()
	{
		// The arguments follow the BackupSourceIdentityProperties constructor order. Absent keys
		// give null strings, 0 for the ids and guids, a null data key, and false for the
		// private-password flag.
		return new BackupSourceIdentityProperties(
				getEmail(),
				getOrgName(),
				getOrgId(),
				getParentOrgId(),
				getUserPassword(),
				getGuid(),
				getTargetGuid(),
				getDataKey(),
				isPrivateDataPassword()
		);
	}

	/**
	 * File counts are ints and byte counts are longs. Each reads 0 when absent, which is also what
	 * clear writes.
	 */
	public final int getNumFilesScanned()
	{
		return utils.getOptionalInt(Keys.BackupSourceUsage.numFilesScanned, 0);
	}

	public final BackupServerProperties setNumFilesScanned(int value)
	{
		setProperty(Keys.BackupSourceUsage.numFilesScanned, String.valueOf(value));
		return this;
	}

	public final long getNumBytesScanned()
	{
		return utils.getOptionalLong(Keys.BackupSourceUsage.numBytesScanned, 0);
	}

	public final BackupServerProperties setNumBytesScanned(long value)
	{
		setProperty(Keys.BackupSourceUsage.numBytesScanned, String.valueOf(value));
		return this;
	}

	public final int getNumRemainingFiles()
	{
		return utils.getOptionalInt(Keys.BackupSourceUsage.numRemainingFiles, 0);
	}

	public final BackupServerProperties setNumRemainingFiles(int value)
	{
		setProperty(Keys.BackupSourceUsage.numRemainingFiles, String.valueOf(value));
		return this;
	}

	public final long getNumRemainingBytes()
	{
		return utils.getOptionalLong(Keys.BackupSourceUsage.numRemainingBytes, 0);
	}

	public final BackupServerProperties setNumRemainingBytes(long value)
	{
		setProperty(Keys.BackupSourceUsage.numRemainingBytes, String.valueOf(value));
		return this;
	}

	/**
	 * Removes every running.compact key, so a later getRunningCompactStats returns a CompactStats
	 * whose fields are all 0. The return type is BackupArchiveProperties, so chained calls
	 * continue at the superclass type.
	 */
	public final BackupArchiveProperties clearRunningCompactStats()
	{
		remove(Keys.RunningCompact.lastCompactTimestamp);
		remove(Keys.RunningCompact.numBlocks);
		remove(Keys.RunningCompact.numBlocksCompleted);
		remove(Keys.RunningCompact.numBlocksToCompact);
		remove(Keys.RunningCompact.numBlocksCompacted);
		remove(Keys.RunningCompact.numBlocksFailedChecksum);
		remove(Keys.RunningCompact.bytesRemoved);
		remove(Keys.RunningCompact.totalBytes);
		return this;
	}

	public final BackupArchiveProperties setRunningCompactStats(CompactStats stats)
	{
		// The timestamp goes through setDateFromTime rather than String.valueOf, and
		// getRunningCompactStats reads it back with getTimeFromDate. The other seven counters are
		// stored as plain numbers.
		utils.setDateFromTime(Keys.RunningCompact.lastCompactTimestamp, stats.getLastCompactTimestamp());
		setProperty(Keys.RunningCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
		setProperty(Keys.RunningCompact.numBlocksCompleted, String.valueOf(stats.getNumBlocksCompleted()));
		setProperty(Keys.RunningCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
		setProperty(Keys.RunningCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
		setProperty(Keys.RunningCompact.numBlocksFailedChecksum, String.valueOf(stats.getNumBlocksFailedChecksum()));
		setProperty(Keys.RunningCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
		setProperty(Keys.RunningCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
		return this;
	}

	public final CompactStats getRunningCompactStats()
	{
		// Each value falls back to 0 when its key is missing, for example right after
		// clearRunningCompactStats or before any stats were stored.
		long lastCompactTs = utils.getTimeFromDate(Keys.RunningCompact.lastCompactTimestamp, 0l);
		long numBlocks = utils.getOptionalLong(Keys.RunningCompact.numBlocks, 0l);
		long numBlocksCompleted = utils.getOptionalLong(Keys.RunningCompact.numBlocksCompleted, 0l);
		long numBlocksToCompact = utils.getOptionalLong(Keys.RunningCompact.numBlocksToCompact, 0l);
		long numBlocksCompacted = utils.getOptionalLong(Keys.RunningCompact.numBlocksCompacted, 0l);
		long numBlocksFailedChecksum = utils.getOptionalLong(Keys.RunningCompact.numBlocksFailedChecksum, 0l);
		long bytesRemoved = utils.getOptionalLong(Keys.RunningCompact.bytesRemoved, 0l);
		long totalBytes = utils.getOptionalLong(Keys.RunningCompact.totalBytes, 0l);

		// The arguments must follow the CompactStats constructor order: the timestamp, then the
		// seven counters in the order their keys are declared in Keys.RunningCompact.
		return new CompactStats(
				lastCompactTs, numBlocks, numBlocksCompleted, numBlocksToCompact, numBlocksCompacted, numBlocksFailedChecksum, bytesRemoved, totalBytes);
	}

}
