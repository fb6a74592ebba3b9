/*
 * Bundles the fields of one cached credential as public final references. The constructor stores
 * each argument as given, so the flags and ticket arrays stay shared with the caller, and any null
 * passed in is kept.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * Credentials as an entry of a credentials cache keeps them.
 */
public class CachedCredentials
{
    public final PrincipalName cname;
    public final PrincipalName sname;
    public final EncryptionKey key;
    public final KerberosTime authtime;
    public final KerberosTime starttime;
    public final KerberosTime endtime;
    public final KerberosTime renewTill;
    /**
     * Flags and ticket are raw bytes; nothing here checks their length or content.
     */
    public final byte[] flags;
    public final byte[] ticket;

    public CachedCredentials(PrincipalName cname, PrincipalName sname,
            EncryptionKey key, KerberosTime authtime, KerberosTime starttime,
            KerberosTime endtime, KerberosTime renewTill, byte[] flags,
            byte[] ticket)
    {
        this.cname = cname;
        this.sname = sname;
        this.key = key;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.flags = flags;
        this.ticket = ticket;
    }
}
