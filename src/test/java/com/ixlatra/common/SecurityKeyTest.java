/*
 * Checks that two keys built from separate copies of the same bytes are equal and hash alike, so a
 * HashSet keeps only one of them.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SecurityKeyTest {

    @Test
    public void keysWithTheSameBytesAreOneSetMember() {
        byte[] bytes = SecurityKey.generateKey().getBytes();
        HashSet<SecurityKey> keys = new HashSet<SecurityKey>(Arrays.asList(new SecurityKey(bytes.clone()),
                new SecurityKey(bytes.clone())));
        assertEquals(1, keys.size());
    }
}
