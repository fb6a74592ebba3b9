package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity: each byte of a DES key has an odd number of bits set.
 */
public class DesKeyParity
{
    /**
     * Sets the lowest bit of each of the 8 bytes from offset so that the
     * byte has odd parity.
     */
    public static void setParity(byte[] key, int offset)
    {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) ((Integer.bitCount(high) % 2 == 0) ? high | 1
                    : high);
        }
    }
}
