package com.renrilin.validation.rules;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address: one "@" with a non-empty local part before it and a dotted
 * domain after it, no spaces.
 */
public class EmailRule {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
