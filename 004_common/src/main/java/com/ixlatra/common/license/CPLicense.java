/*
 * A license that checks its own permissions through the superclass and can also be granted three
 * backup permissions by any attached child license. isAuthorized enforces one dependency first,
 * then asks the superclass, then the children in the order they were added.
 * getLicenseByReferenceId looks at this license and then its direct children. toString writes out
 * the children, permissions, expiry and the two extra fields.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * CPLicense is a license that branches off other licenses. Some permissions are also authorized by any of its child
 * licenses.
 */
public class CPLicense extends ExpireLicense {

    private static final long serialVersionUID = -7804442204127214901L;

    /**
     * Filled only by addLicense, in insertion order, and never shrunk here; getChildren returns a
     * copy, so callers cannot change this list.
     */
    private final List<ILicense> childLicenses = new ArrayList<ILicense>();

    private String referenceId;
    private Integer numberOfDays;

    public CPLicense() {}

    public CPLicense(String... permissions) {
        super(permissions);
    }

    public CPLicense(Set<String> permissions) {
        super(permissions, null, null);
    }

    /**
     * Hosted source access requires peer source access. The recursive call for
     * "admin.backup.source.peer" cannot be satisfied by children, because that permission is not
     * in the delegated set below, so only the superclass can grant it. Example: the superclass
     * lacks peer source access and a child grants hosted source access, so the result is still
     * false.
     */
    @Override
    public boolean isAuthorized(String requiredPermission) {
        // The hosted source permission requires the peer source permission.
        if ("admin.backup.source.hosted".equals(requiredPermission)
            && !isAuthorized("admin.backup.source.peer")) {
            return false;
        }
        // try the base license first (if there is one)
        boolean authorized = super.isAuthorized(requiredPermission);
        if (authorized) {
            return true;
        }

        // check the child licenses
        if (requiredPermission.equals("admin.backup.source.hosted") ||
            requiredPermission.equals("admin.backup.hosted") ||
            requiredPermission.equals("admin.backup.target")) {
            for (final ILicense lic : childLicenses) {
                if (lic.isAuthorized(requiredPermission)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void addLicense(ILicense license) {
        childLicenses.add(license);
    }

    public Integer getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(Integer numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Matches this license first, then each direct child, without recursing into a child's own
     * children; a null argument matches nothing, and no match returns null.
     */
    public ILicense getLicenseByReferenceId(String referenceId) {
        if (getReferenceId() != null && getReferenceId().equals(referenceId)) {
            return this;
        }
        for (ILicense l : childLicenses) {
            if (l.getReferenceId() != null && l.getReferenceId().equals(referenceId)) {
                return l;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        // Null children are skipped; the separator is added only when another element follows.
        for (Iterator iter = childLicenses.iterator(); iter.hasNext();) {
            ILicense lic = (ILicense) iter.next();
            if (lic != null) {
                buffer.append(lic.toString());
                if (iter.hasNext()) {
                    buffer.append(", ");
                }
            }
        }

        buffer.append(", permissions=" + getPermissions());
        // The base license class name is written only when an expiry date is set, and the expiry
        // value is read as epoch milliseconds.
        if (getExpireDate() != null) {
            buffer.append(", expireDate=" + Time.getTimeString(new Date(getExpireDate())));

            if (getBaseLicense() != null) {
                buffer.append(", baseLicense=" + LangUtils.getClassShortName(getBaseLicense().getClass()) + "=");
            }
        }

        buffer.append(", referenceId=" + referenceId);
        buffer.append(", numberOfDays=" + numberOfDays);
        buffer.append(" ]");

        return (buffer.toString());
    }

    public List<ILicense> getChildren() {
        // Copy, so changes by the caller do not reach childLicenses.
        return new ArrayList<>(childLicenses);
    }
}
