/*
 * Builds DER encodings by appending whole elements to the inherited byte buffer. Each put method
 * encodes its value through DerValue and returns this, so calls chain. Nesting is done by filling
 * a separate stream and wrapping its bytes, as putExplicit and toSequence do, and the finished
 * bytes come from toByteArray.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes DER elements one after the other.
 */
public class DerOutputStream extends ByteArrayOutputStream
{
    /**
     * Writes an element: the tag, the length and the value.
     */
    public DerOutputStream write(byte tag, byte[] value)
    {
        byte[] encoded = new DerValue(tag, value).toByteArray();
        write(encoded, 0, encoded.length);
        return this;
    }

    public DerOutputStream putEnumerated(BigInteger i)
    {
        return write(DerValue.tag_Enumerated, i.toByteArray());
    }

    public DerOutputStream putInteger(int i)
    {
        // BigInteger gives the minimal two's-complement form: 128 becomes 00 80, and -1 becomes
        // FF.
        return write(DerValue.tag_Integer, BigInteger.valueOf(i).toByteArray());
    }

    public DerOutputStream putOID(ObjectIdentifier oid)
    {
        return write(DerValue.tag_ObjectId, oid.encode());
    }

    public DerOutputStream putOctetString(byte[] octets)
    {
        return write(DerValue.tag_OctetString, octets);
    }

    public DerOutputStream putGeneralString(String s)
    {
        return write(DerValue.tag_GeneralString,
                s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a BIT STRING whose every bit is used.
     */
    public DerOutputStream putBitString(byte[] bits)
    {
        // The leading zero byte is the unused-bits count.
        byte[] value = new byte[bits.length + 1];
        System.arraycopy(bits, 0, value, 1, bits.length);
        return write(DerValue.tag_BitString, value);
    }

    public DerOutputStream putGeneralizedTime(Date time)
    {
        return write(DerValue.tag_GeneralizedTime, timeFormat().format(time)
                .getBytes(StandardCharsets.US_ASCII));
    }

    public DerOutputStream putSequence(DerValue[] seq)
    {
        DerOutputStream elements = new DerOutputStream();
        for (DerValue v : seq)
            elements.putDerValue(v);
        return write(DerValue.tag_Sequence, elements.toByteArray());
    }

    public DerOutputStream putDerValue(DerValue v)
    {
        byte[] encoded = v.toByteArray();
        write(encoded, 0, encoded.length);
        return this;
    }

    /**
     * Writes the encoding as the explicitly tagged context field [number].
     */
    public DerOutputStream putExplicit(int number, byte[] encoding)
    {
        // Context class, constructed bit and the number in the low bits: field [2] gets tag 0xA2.
        return write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
                (byte) number), encoding);
    }

    public DerOutputStream putExplicit(int number, DerOutputStream inner)
    {
        return putExplicit(number, inner.toByteArray());
    }

    /**
     * Returns what has been written, as the elements of a SEQUENCE.
     */
    public byte[] toSequence()
    {
        // Everything written so far becomes the SEQUENCE content; this stream itself is not
        // cleared.
        return new DerOutputStream().write(DerValue.tag_Sequence,
                toByteArray()).toByteArray();
    }

    static SimpleDateFormat timeFormat()
    {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // reading and writing both use it, so they agree on UTC and whole seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
