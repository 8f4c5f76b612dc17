package com.renrilin.auth;

import com.renrilin.utils.Time;

import java.util.Date;
import java.util.Set;

/**
 * A license that stops granting its own permissions once its expire date has passed. From then on
 * only its base license (if any, e.g. the free target-only license under a trial) still grants
 * anything. A null expire date never expires.
 */
public class ExpireLicense extends License {

    private static final long serialVersionUID = -2912541270360582452L;

    private Long expireDate;

    private ILicense baseLicense;

    public ExpireLicense() {
    }

    public ExpireLicense(String... permissions) {
        super(permissions);
    }

    public ExpireLicense(Set<String> permissions) {
        super(permissions);
    }

    public ExpireLicense(Set<String> permissions, Long expireDate) {
        this(permissions, expireDate, null);
    }

    public ExpireLicense(Set<String> permissions, Long expireDate, ILicense baseLicense) {
        super(permissions);
        this.expireDate = expireDate;
        this.baseLicense = baseLicense;
    }

    /**
     * @return true once the expire date (milliseconds) is in the past
     */
    public boolean isExpired() {
        return expireDate != null && Time.getNowInMillis() >= expireDate.longValue();
    }

    @Override
    public boolean isAuthorized(String requiredPermission) {
        if (!isExpired() && super.isAuthorized(requiredPermission)) {
            return true;
        }
        return baseLicense != null && baseLicense.isAuthorized(requiredPermission);
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    public ILicense getBaseLicense() {
        return baseLicense;
    }

    public void setBaseLicense(ILicense baseLicense) {
        this.baseLicense = baseLicense;
    }

    @Override
    public String toString() {
        return super.toString() + "[ expireDate=" + (expireDate != null ? new Date(expireDate) : null) + ", expired="
                + isExpired() + ", baseLicense=" + baseLicense + " ]";
    }
}
