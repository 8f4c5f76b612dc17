package com.renrilin.auth;

import java.io.Serializable;

/**
 * A license: a named, keyed set of permissions such as "admin.backup.target".
 */
public interface ILicense extends Serializable {

    /**
     * @return true when this license grants the permission
     */
    boolean isAuthorized(String requiredPermission);

    String getName();

    String getKey();

    /**
     * @return the id of the product this license was sold as, e.g. "B42_TRIAL", or null
     */
    String getReferenceId();
}
