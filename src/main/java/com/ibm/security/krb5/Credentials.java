/*
 * Holds the credentials built from a decrypted AS reply, storing the given arrays, key and times
 * as they are, with no copies and with nulls kept. Only toString reads the fields, and it prints
 * the client, server and end time but not the ticket, session key or flags.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;

/**
 * Credentials: a ticket with its client, server, session key, flags and
 * times.
 */
public class Credentials
{
    private final byte[] ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final byte[] flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;

    public Credentials(byte[] ticket, PrincipalName client,
            PrincipalName server, EncryptionKey sessionKey, byte[] flags,
            KerberosTime authTime, KerberosTime startTime,
            KerberosTime endTime, KerberosTime renewTill)
    {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
    }

    @Override
    public String toString()
    {
        return "Credentials: client " + client + ", server " + server
                + ", end time " + endTime;
    }
}
