/*
 * Fills each new array of n bytes from one SecureRandom shared by all callers; n of zero gives an
 * empty array, and a negative n throws.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and nonces.
 */
public class RandomBytes
{
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int n)
    {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
