/*
 * Holds a time as milliseconds cut down to whole seconds, which asn1Encode writes as a
 * GeneralizedTime through DerOutputStream and toString renders as a Date.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.util.Date;

/**
 * A KerberosTime: a GeneralizedTime in whole seconds, UTC.
 */
public class KerberosTime
{
    private final long time;

    public KerberosTime(long time)
    {
        // Integer division drops the milliseconds before multiplying back, so 1234567 becomes
        // 1234000, and -1500 becomes -1000.
        this.time = time / 1000 * 1000;
    }

    public static KerberosTime now()
    {
        return new KerberosTime(System.currentTimeMillis());
    }

    public byte[] asn1Encode()
    {
        return new DerOutputStream().putGeneralizedTime(new Date(time))
                .toByteArray();
    }

    @Override
    public String toString()
    {
        return new Date(time).toString();
    }
}
