/*
 * Reads DER elements in order from a byte array. Each getter takes the next element through
 * DerValue, checks its tag in get and converts the value bytes. Every read advances the one
 * ByteArrayInputStream, so calls must follow the order of the encoded fields. A wrong tag throws
 * an IOException after the element has already been consumed.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads DER elements one after the other from a byte array.
 */
public class DerInputStream
{
    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data)
    {
        in = new ByteArrayInputStream(data);
    }

    /**
     * Returns the number of bytes not read yet.
     */
    public int available()
    {
        return in.available();
    }

    public DerValue getDerValue() throws IOException
    {
        return new DerValue(in);
    }

    /**
     * Reads a SEQUENCE and returns its elements.
     * 
     * @param startLen
     *            the number of elements expected.
     */
    public DerValue[] getSequence(int startLen) throws IOException
    {
        // startLen only sizes the list: elements are read until the SEQUENCE content is used up,
        // so any count may come back, and nested elements are left unparsed.
        DerInputStream elements = new DerInputStream(
                get(DerValue.tag_Sequence));
        List<DerValue> list = new ArrayList<DerValue>(startLen);
        while (elements.available() > 0)
            list.add(elements.getDerValue());
        return list.toArray(new DerValue[list.size()]);
    }

    public BigInteger getEnumerated() throws IOException
    {
        return new BigInteger(get(DerValue.tag_Enumerated));
    }

    public BigInteger getBigInteger() throws IOException
    {
        return new BigInteger(get(DerValue.tag_Integer));
    }

    public int getInteger() throws IOException
    {
        // intValue keeps only the low 32 bits, so an INTEGER wider than an int comes back
        // truncated without an error.
        return getBigInteger().intValue();
    }

    public ObjectIdentifier getOID() throws IOException
    {
        return new ObjectIdentifier(get(DerValue.tag_ObjectId));
    }

    public byte[] getOctetString() throws IOException
    {
        return get(DerValue.tag_OctetString);
    }

    public String getGeneralString() throws IOException
    {
        return new String(get(DerValue.tag_GeneralString),
                StandardCharsets.UTF_8);
    }

    /**
     * Reads a BIT STRING and returns its bits, without the unused-bits count.
     */
    public byte[] getBitString() throws IOException
    {
        byte[] bits = get(DerValue.tag_BitString);
        // The first value byte is the unused-bits count. It is discarded, so for 03 02 00 A5 the
        // result is the single byte A5.
        if (bits.length == 0)
            throw new IOException("BIT STRING without its unused-bits count");
        byte[] result = new byte[bits.length - 1];
        System.arraycopy(bits, 1, result, 0, result.length);
        return result;
    }

    /**
     * Reads a GeneralizedTime of the form YYYYMMDDHHMMSSZ.
     */
    public Date getGeneralizedTime() throws IOException
    {
        String time = new String(get(DerValue.tag_GeneralizedTime),
                StandardCharsets.US_ASCII);
        try {
            // The same UTC pattern that DerOutputStream writes is used here, so the text must be
            // exactly seconds precision followed by a literal Z.
            return DerOutputStream.timeFormat().parse(time);
        } catch (ParseException e) {
            throw new IOException("Bad GeneralizedTime: " + time);
        }
    }

    private byte[] get(byte tag) throws IOException
    {
        DerValue v = getDerValue();
        // The whole tag byte must match, so a context-tagged or implicitly tagged element is
        // refused here.
        if (v.getTag() != tag)
            throw new IOException("DER tag " + tag + " expected, found "
                    + v.getTag());
        return v.value;
    }
}
