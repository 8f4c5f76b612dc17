/*
 * Holds the client's login key, two backup keys and a flag stored with the second backup key, and
 * keeps them on disk as one encrypted object. save and load share one static lock, so only one
 * thread at a time reads or writes the key file. When a file exists but can't be decrypted, load
 * reads it as an older single-key file, builds a new ServiceKeys from it and rewrites the file in
 * the new form.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.SecurityKey;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceKeys implements Serializable {

    private static final Logger log = Logger.getLogger(ServiceKeys.class
        .getName());
    private static final long serialVersionUID = 1807777165941487336L;
    /**
     * Fixed key used by both save and load; a file written under any other key fails to decrypt,
     * and load then tries the migration path.
     */
    private static final byte[] CRYPTO_KEY = "8d2c351e-9f2b-4423-a83c-362a59a06fd0"
        .getBytes();
    /**
     * Static, so it guards the key file across all instances; it is re-entrant, which lets load
     * call save while already holding it.
     */
    private static final ReentrantLock readWriteLock = new ReentrantLock();

    private SecurityKey login;

    private SecurityKey backupKey1;
    private SecurityKey backupKey2;
    /**
     * Set only together with backupKey2 by setBackupKey2; the migration in load sets it false.
     */
    private boolean privateDataPassword;

    
    /**
	 * Remove all the keys
	 */
	public void clear() {
		this.login = null;
		this.backupKey1 = null;
		this.backupKey2 = null;
		this.privateDataPassword = false;
	}
	public SecurityKey getLogin() {
		return this.login;
	}

	public SecurityKey getBackupKey1() {
		return this.backupKey1;
	}

	public SecurityKey getBackupKey2() {
		return this.backupKey2;
	}

	public boolean isPrivateDataPassword() {
		return this.privateDataPassword;
	}
	
	public boolean isAuthenticated() {
		// A login key that exists but has size zero counts as not authenticated; save uses this to
		// choose between writing and deleting the file.
		return this.login != null && this.login.size() > 0;
	}
	
	public boolean isBackupKeys() {
		return this.backupKey1 != null && this.backupKey2 != null && this.backupKey1.size() > 0 && this.backupKey2.size() > 0;
	}
	
    /**
     * Returns true only when the key differs by LangUtils.equals; a null key is accepted and
     * clears the login.
     */
    public boolean setLogin(SecurityKey key) {
        boolean changed = false;
        if (!LangUtils.equals(this.login, key)) {
            this.login = key;
            changed = true;
        }
        return changed;
    }

    public boolean setBackupKey1(SecurityKey key1) {
        boolean changed = false;
        // A null key is ignored and returns false, so this setter can't clear backupKey1; only
        // clear does that.
        if (!LangUtils.equals(this.backupKey1, key1) && (key1 != null)) {
            this.backupKey1 = key1;
            changed = true;
        }
        return changed;
    }

    public boolean setBackupKey2(SecurityKey key2, boolean privateData) {
    	boolean changed = false;
        // Unlike backupKey1, a null key2 is stored; a change in the flag alone also counts, e.g.
        // the same key with privateData true over a stored false returns true.
        if (!LangUtils.equals(this.backupKey2, key2) || (privateData != this.privateDataPassword)) {
            this.backupKey2 = key2;
            this.privateDataPassword = privateData;
            changed = true;
        }
        return changed;
    }

    /**
     * The asserts state the precondition: backupKey2 exists and backupKey1 is still unset. If
     * getKey yields null, backupKey1 stays null and false is returned.
     */
    public boolean decryptBackupKey(String dataPassword) {
        assert LangUtils.hasValue(dataPassword);
        assert this.backupKey1 == null;
        assert this.backupKey2 != null;
        byte[] bytes = this.backupKey2.getKey(dataPassword);
        if (bytes != null) {
            // The recovered bytes become backupKey1, encrypted under SecurityKey.KEY1_PASSWORD.
            this.backupKey1 = SecurityKey.buildEncryptedKey(bytes,
                SecurityKey.KEY1_PASSWORD);
        }
        return this.backupKey1 != null;
    }

    /**
     * Writes sk encrypted to filename, or deletes the file when sk is null or not authenticated.
     * Any failure, in either the write or the delete, is rethrown as DebugRuntimeException
     * carrying the filename; the lock is released in finally either way.
     */
    public static void save(ServiceKeys sk, String filename) {
        try {
            readWriteLock.lock();

            // only save when there is at least a login key, otherwise remove
            // the file
            if ((sk != null) && sk.isAuthenticated()) {
                // encrypt the serializable object
                byte[] bytes = Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, sk);

                // write the encrypted object to disk
                log.info("Writing ServiceKeys to disk...");
                FileUtility.writeBytesParanoid(filename, bytes);
                log.info("Saved ServiceKeys to " + filename);
                if (log.isLoggable(Level.FINER)) {
                    WriteLogger.log(ServiceKeys.class.getSimpleName() + ": " + filename);
                }
            } else {
                FileUtility.deleteAll(new File(filename));
            }
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to persist ServiceKeys, "
                + e.getMessage(), e, filename);
        } finally {
            readWriteLock.unlock();
        }
    }

    /**
     * Returns the decrypted keys, null when the file doesn't exist, or a migrated ServiceKeys when
     * the file holds an old SecurityKey. password is used only during migration; null is returned
     * when neither reading works.
     */
    public static ServiceKeys load(String password, String filename) {
        try {
            // The migration branch below calls save, which locks again on this same thread; the
            // re-entrant lock allows it.
            readWriteLock.lock();

            // get the contents from the file
            try {
                // decrypt
                byte[] bytes = FileUtility.readBytes(filename);
                ServiceKeys sk = (ServiceKeys) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
                return sk;
            } catch (FileNotFoundException e) {
                return null;
            } catch (Throwable e) {

                // migrate any old keys...
                SecurityKey loginKey = SecurityKey.load(filename);
                if (loginKey != null) {
                    try {
                        // A password that StringHasher.C42 accepts as a valid hash stops the
                        // migration: the DebugException is caught below, logged, and load returns
                        // null.
                        if (LangUtils.hasValue(password)
                            && StringHasher.C42.isValidHash(password)) {
                            throw new DebugException("Unable to read old SecurityKey, "
                                + "old SecurityKey file existed but hashed password.");
                        }

                        // The old key bytes are rebuilt under a fixed string, and that same object
                        // then serves as both the login key and backupKey1.
                        loginKey = SecurityKey.buildEncryptedKey(loginKey.getBytes(),
                            "a3021066-9af4-4270-afc0-01098243fa0f");
                        SecurityKey key1 = loginKey;

                        // create new ServiceKeys
                        ServiceKeys sk = new ServiceKeys();
                        sk.setLogin(loginKey);
                        sk.setBackupKey1(key1);
                        // With no password, backupKey2 stays unset and privateDataPassword stays
                        // false.
                        if (LangUtils.hasValue(password)) {
                            SecurityKey key2 = key1.buildEncryptedKey(password);
                            sk.setBackupKey2(key2, false);
                        }

                        // save the new keys
                        ServiceKeys.save(sk, filename);

                        // The file was just rewritten in the new form, so the next load decrypts
                        // it directly. If that save fails, its exception is caught below and null
                        // is returned.
                        return sk;
                    } catch (Throwable ee) {
                        log.log(Level.WARNING, "Unable to read old SecurityKey, "
                            + ee, ee);
                    }
                }

                // Reached when the old key couldn't be read or the migration failed.
                log.log(Level.WARNING, "Unable to read new or old ServiceKeys. "
                    + e.getMessage(), e);
                return null;
            }
        } finally {
            readWriteLock.unlock();
        }
    }

    /**
     * Logs each key's string form at CONFIG level; any failure is logged as a warning rather than
     * thrown.
     */
    public void log() {
        try {
            log.config("ServiceKeys.login=" + this.login);
            log.config("ServiceKeys.backup=" + this.backupKey1);
            log.config("ServiceKeys.encrytedBackup=" + this.backupKey2);
            log.config("ServiceKeys.privateDataPassword=" + this.privateDataPassword);
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(
            hashCode()).append("[ ");
        buffer.append("login=").append(this.login);
        buffer.append(", backup=").append(this.backupKey1);
        buffer.append(", encrytedBackup=").append(this.backupKey2);
        buffer.append(", privateDataPassword=").append(this.privateDataPassword);
        buffer.append(" ]");
        return buffer.toString();
    }
}
