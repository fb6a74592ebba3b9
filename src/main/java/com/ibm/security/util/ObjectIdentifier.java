/*
 * Keeps an OID as its arcs, parsed from dotted text or from DER content, and turns them back into
 * DER content in encode or into dotted text in toString. encode and the content constructor are
 * inverses: both merge the first two arcs into first*40+second and write each value in base-128
 * groups, high group first.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An ASN.1 OBJECT IDENTIFIER, given in dotted form.
 */
public class ObjectIdentifier
{
    private final long[] arcs;

    public ObjectIdentifier(String dotted) throws IOException
    {
        String[] parts = dotted.split("\\.");
        // Fewer than two arcs are rejected; a part that is not a number makes Long.parseLong throw
        // NumberFormatException.
        if (parts.length < 2)
            throw new IOException("OID needs two arcs at least: " + dotted);
        arcs = new long[parts.length];
        for (int i = 0; i < parts.length; i++)
            arcs[i] = Long.parseLong(parts[i]);
    }

    /**
     * Reads the DER content (the value without tag and length).
     */
    ObjectIdentifier(byte[] content) throws IOException
    {
        // Each byte ends at most one value, and the first value yields two arcs, hence one slot
        // more than the byte count.
        long[] read = new long[content.length + 1];
        int count = 0;
        long arc = 0;
        for (int i = 0; i < content.length; i++) {
            arc = (arc << 7) | (content[i] & 0x7f);
            if ((content[i] & 0x80) == 0) {
                if (count == 0) {
                    // The first value splits into two arcs: 42 gives 1 and 2, while 180 caps the
                    // first arc at 2 and leaves 100.
                    int first = (int) Math.min(arc / 40, 2);
                    read[count++] = first;
                    arc -= first * 40;
                }
                read[count++] = arc;
                arc = 0;
            } else if (i == content.length - 1) {
                throw new IOException("OID content ends inside an arc");
            }
        }
        if (count == 0)
            throw new IOException("Empty OID");
        arcs = new long[count];
        System.arraycopy(read, 0, arcs, 0, count);
    }

    /**
     * Returns the DER content: the first two arcs as one, each arc in base
     * 128 with the high bit set on all but its last byte.
     */
    byte[] encode()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            // For 1.2.840 the first value is 42, written as 2A, and 840 = 6*128 + 72 is written as
            // 86 48.
            long arc = (i == 1) ? arcs[0] * 40 + arcs[1] : arcs[i];
            int shift = 0;
            while ((arc >>> (shift + 7)) != 0)
                shift += 7;
            for (; shift > 0; shift -= 7)
                out.write((int) (0x80 | ((arc >>> shift) & 0x7f)));
            out.write((int) (arc & 0x7f));
        }
        return out.toByteArray();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (long arc : arcs)
            sb.append(sb.length() == 0 ? "" : ".").append(arc);
        return sb.toString();
    }
}
