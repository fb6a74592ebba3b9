/*
 * Holds one DER element as a tag byte and its value bytes, either read from a stream or built from
 * parts, and writes it back with toByteArray. The reading constructor and toByteArray follow the
 * same length rules: one byte below 128, otherwise 0x80 plus a count, followed by one to four
 * big-endian length bytes.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One DER element: its tag and the bytes of its value.
 */
public class DerValue
{
    public static final byte TAG_CONTEXT = (byte) 0x80;

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    /**
     * Package-private so that DerInputStream.get can hand out these bytes directly, without a
     * copy.
     */
    final byte[] value;

    /**
     * Reads one whole DER element from the stream.
     */
    public DerValue(InputStream in) throws IOException
    {
        tag = (byte) readByte(in);
        int length = readByte(in);
        // Long form: the low seven bits count the length bytes that follow, so 82 01 00 means 256.
        // A count of 0 or of more than 4 is rejected.
        if ((length & 0x80) != 0) {
            int count = length & 0x7f;
            if (count == 0 || count > 4)
                throw new IOException("Unsupported DER length form: " + count);
            length = 0;
            while (count-- > 0)
                length = (length << 8) | readByte(in);
            // Four length bytes whose top bit is set shift into the int sign bit and give a
            // negative length.
            if (length < 0)
                throw new IOException("DER length too large");
        }
        value = new byte[length];
        // read may return fewer bytes than asked for, so reading loops; end of stream before the
        // full length means the element is truncated.
        for (int n = 0; n < length;) {
            int read = in.read(value, n, length - n);
            if (read < 0)
                throw new EOFException("DER value shorter than its length");
            n += read;
        }
    }

    public DerValue(byte tag, byte[] value)
    {
        this.tag = tag;
        this.value = value.clone();
    }

    private static int readByte(InputStream in) throws IOException
    {
        int b = in.read();
        if (b < 0)
            throw new EOFException("DER value truncated");
        return b;
    }

    /**
     * Builds a tag from its class, its constructed flag and its number.
     */
    public static byte createTag(byte tagClass, boolean constructed, byte number)
    {
        // For example, createTag(TAG_CONTEXT, true, 1) gives 0x80 | 0x20 | 1 = 0xA1.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag()
    {
        return tag;
    }

    /**
     * Returns a stream over the value of this element.
     */
    public DerInputStream getData()
    {
        return new DerInputStream(value);
    }

    /**
     * Returns the whole encoding: tag, length and value.
     */
    public byte[] toByteArray()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        if (length < 128) {
            out.write(length);
        } else {
            // The fewest length bytes are used: 300 is written as 82 01 2C.
            int count = length < 0x100 ? 1 : length < 0x10000 ? 2
                    : length < 0x1000000 ? 3 : 4;
            out.write(0x80 | count);
            for (int shift = (count - 1) * 8; shift >= 0; shift -= 8)
                out.write(length >>> shift);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
