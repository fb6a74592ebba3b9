package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * The options of a KDC request, by their bit numbers in RFC 4120 section
 * 5.4.1 (1 forwardable, 3 proxiable, 8 renewable, 27 renewable-ok...).
 */
public class KDCOptions
{
    private final byte[] bits = new byte[4];

    public void set(int bit, boolean value)
    {
        if (value)
            bits[bit / 8] |= 0x80 >>> (bit % 8);
        else
            bits[bit / 8] &= ~(0x80 >>> (bit % 8));
    }

    byte[] asn1Encode()
    {
        return new DerOutputStream().putBitString(bits).toByteArray();
    }
}
