package com.renrilin.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A license that never expires. Permissions are dotted names; holding one grants it and every
 * permission below it, so "admin.backup" grants "admin.backup.target" but not "admin.backups".
 * A license built without permissions grants nothing.
 */
public class License implements ILicense {

    private static final long serialVersionUID = 6035771460420873283L;

    private final Set<String> permissions = new HashSet<String>();

    private String name;

    private String key;

    /** The reference id: a field of another name than CPLicense's own referenceId, so JSON has it once. */
    private String productId;

    public License() {
    }

    public License(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
    }

    public License(Set<String> permissions) {
        if (permissions != null) {
            this.permissions.addAll(permissions);
        }
    }

    public boolean isAuthorized(String requiredPermission) {
        if (requiredPermission == null) {
            return false;
        }
        for (String permission : permissions) {
            if (requiredPermission.equals(permission) || requiredPermission.startsWith(permission + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the permissions this license itself holds, read-only
     */
    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getReferenceId() {
        return productId;
    }

    public void setReferenceId(String referenceId) {
        this.productId = referenceId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ name=" + name + ", referenceId=" + productId + ", permissions="
                + permissions + " ]";
    }
}
