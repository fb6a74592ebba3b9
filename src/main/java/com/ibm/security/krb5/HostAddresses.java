/*
 * Holds its own copy of an address array and DER-encodes it as the addresses field of a request: a
 * SEQUENCE of HostAddress entries.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * The addresses of a request (RFC 4120 section 5.2.5).
 */
public class HostAddresses
{
    private static final int ADDRTYPE_INET = 2;
    private static final int ADDRTYPE_INET6 = 24;

    private final InetAddress[] addresses;

    public HostAddresses(InetAddress[] addresses)
    {
        this.addresses = addresses.clone();
    }

    byte[] asn1Encode()
    {
        DerOutputStream seq = new DerOutputStream();
        // Each address becomes its own SEQUENCE of addr-type [0] and the raw address bytes [1]. An
        // Inet4Address gets type 2 with its 4 bytes; any other address gets type 24 with its
        // bytes, 16 for an IPv6 address.
        for (InetAddress address : addresses) {
            DerOutputStream fields = new DerOutputStream();
            fields.putExplicit(0, new DerOutputStream()
                    .putInteger(address instanceof Inet4Address ? ADDRTYPE_INET
                            : ADDRTYPE_INET6));
            fields.putExplicit(1, new DerOutputStream().putOctetString(address
                    .getAddress()));
            byte[] entry = fields.toSequence();
            seq.write(entry, 0, entry.length);
        }
        return seq.toSequence();
    }
}
