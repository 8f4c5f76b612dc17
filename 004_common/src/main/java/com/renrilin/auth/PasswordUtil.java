package com.renrilin.auth;

import java.security.SecureRandom;

/**
 * Password helpers: the rule a new password must meet and random passwords.
 */
public class PasswordUtil {

    public static final int MAX_LENGTH = 128;

    /** No 0/O or 1/l/I, so a generated password can be read back without mistakes. */
    private static final String CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final SecureRandom random = new SecureRandom();

    private PasswordUtil() {
    }

    /**
     * A password is valid when it has a non-blank character and at most MAX_LENGTH characters.
     */
    public static boolean valid(String password) {
        return password != null && password.trim().length() > 0 && password.length() <= MAX_LENGTH;
    }

    /**
     * @return a random password of the given length, from letters and digits
     */
    public static String generatePassword(int length) {
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
