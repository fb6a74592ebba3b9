/*
 * Reads the realm's kdc entries from Config on each send and tries them in file order. Each entry
 * gets two tries, each on a fresh UDP socket, and the bytes of the first reply are returned. When
 * every try fails, a KrbException carries the last I/O error as its cause, and that cause is null
 * when the realm lists no KDC.
 */
package com.ibm.security.krb5;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends a request to the KDCs of a realm over UDP (RFC 4120 section
 * 7.2.1), each in turn, until one answers.
 */
public final class KdcComm
{
    private static final int TIMEOUT = 3000; // milliseconds
    private static final int TRIES = 2;
    private static final int MAX_REPLY = 65536;

    private final String realm;

    public KdcComm(String realm)
    {
        this.realm = realm;
    }

    public byte[] send(byte[] request) throws KrbException
    {
        IOException failure = null;
        for (String kdc : Config.getInstance().getKDCs(realm)) {
            // The port is whatever follows the last colon, or 88 otherwise: "h1:750" gives host h1
            // and port 750, and "h1" gives port 88.
            int colon = kdc.lastIndexOf(':');
            String host = colon < 0 ? kdc : kdc.substring(0, colon);
            int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
            // Each try waits up to 3000 ms for a reply, so one silent KDC costs about 6 seconds
            // before the next one is tried.
            for (int i = 0; i < TRIES; i++) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(TIMEOUT);
                    socket.connect(InetAddress.getByName(host), port);
                    socket.send(new DatagramPacket(request, request.length));
                    DatagramPacket reply = new DatagramPacket(
                            new byte[MAX_REPLY], MAX_REPLY);
                    socket.receive(reply);
                    // The 65536-byte receive buffer is cut down to the datagram's actual length.
                    return Arrays.copyOf(reply.getData(), reply.getLength());
                } catch (IOException e) {
                    failure = e;
                }
            }
        }
        KrbException ke = new KrbException("No KDC of realm " + realm
                + " answered", true);
        ke.initCause(failure);
        throw ke;
    }
}
