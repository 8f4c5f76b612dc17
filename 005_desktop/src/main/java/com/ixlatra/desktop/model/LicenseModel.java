package com.ixlatra.desktop.model;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class LicenseModel extends Model implements ILicense {
    private static final Logger log = Logger.getLogger(LicenseModel.class.getName());
	private static final long serialVersionUID = -1659097274682076353L;

	private ILicense license;

	private boolean authenticated;
	private String password;
	private boolean loggedIn;
	/**
	 * Set only in setLicense, not in a constructor. getInstance has no instance until the first
	 * handshake.
	 */
	private static LicenseModel self;

	public static LicenseModel getInstance() {
		assert self != null : "Unable to get LicenseModel, instance not created yet.";
		return self;
	}

	/**
	 * Set the license from a hand shake. This is a sign of reconnect and the license may or may not exist on the
	 * server.
	 * 
	 * @param license
	 * @param authenticated
	 * @param passwd
	 */
	public void setLicense(ILicense license, boolean authenticated, String passwd) {
        // The password is never logged, only masked as "****" when present.
        String logMsg = MessageFormat.format("LicenseModel [ authorized={0}, authenticated={1}, password={2} ]", (license != null), authenticated, (passwd != null ? "****" : null));
        log.config(logMsg);
        if (license != null) {
        	log.config(license.toString());
        }
		this.license = license;
		this.authenticated = authenticated;
		this.password = passwd;
		// Listeners are notified before self is assigned. On the first call, getInstance inside a
		// listener finds no instance yet.
		notifyUpdate();
		self = this;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isAuthorized() {
		return (this.license == null) ? false : true;
	}

	public boolean isAuthenticated() {
		// True whenever a license is held, even if the handshake flag was false.
		return (isAuthorized() || this.authenticated);
	}

	public boolean isLoggedIn() {
		return this.loggedIn;
	}

	public ILicense getLicense() {
		return this.license;
	}

	/**
	 * Used only to help login on full reconnect.
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Convenience method to determine if the client cannot initiate backups.
	 */
	public boolean isTargetOnly() {
		return !isSource();
	}

	/**
	 * Convenience method to determine if the client can initiate backups.
	 */
	public boolean isSource() {
		// Only the "admin.backup.source.peer" feature grants source rights. Without a license this
		// is false, so isTargetOnly is true.
		if (this.license == null) {
			return false;
		} else if (this.license.isAuthorized("admin.backup.source.peer")) {
			return true;
		}
		return false;
	}

	// ///////////////////
	// License Delegates
	// ///////////////////

	@Override
	public boolean isAuthorized(String feature) {
		// Without a license, feature checks are false and string delegates return "".
		return (isAuthorized() ? this.license.isAuthorized(feature) : false);
	}

	@Override
	public String getName() {
		return (isAuthorized() ? this.license.getName() : "");
	}

	@Override
	public String getKey() {
		return (isAuthorized() ? this.license.getKey() : "");
	}

	@Override
	public String getReferenceId() {
		return (isAuthorized() ? this.license.getReferenceId() : "");
	}

	public boolean isExpired() {
		// Only an ExpireLicense can report expiry. Any other license type is never expired.
		return (isAuthorized() && this.license instanceof ExpireLicense ? ((ExpireLicense) this.license).isExpired() : false);
	}

	/**
	 * For now we assume that there are only two types of licenses supported: CPLicense and ExpireLicense. We can fail
	 * if this change.
	 */
	public ExpireLicense getFreeTrialLicense() {
		if (!isAuthorized()) {
			return null;
		}
		assert this.license instanceof CPLicense : "All licenses should be a CPLicense.";
		CPLicense topLicense = (CPLicense) this.license;
		// The trial is found inside the top license by reference id. The result is null if there
		// is no license or no trial.
		ILicense l = topLicense.getLicenseByReferenceId("B42_TRIAL");
		if (l != null) {
			assert l instanceof ExpireLicense : "Free trial license must be an ExpireLicense.";
			return (ExpireLicense) l;
		}
		return null;
	}
}
