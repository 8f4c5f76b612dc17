/*
 * Checks a registration key by exact length 16 and a password by minimum length 5.
 */
package com.ixlatra.common.util;

import com.renrilin.utils.LangUtils;

public class CPValidation {
    public static boolean isValidRegistrationKey(String key) {
        return LangUtils.length(key) == 16;
    }

    public static boolean isValidPassword(String password) {
        return LangUtils.length(password) >= 5;
    }
}
