/*
 * Round-trips GSS-API initial-token framing through TokenHeader: an outer 0x60 tag and length wrap
 * the mechanism OID and the mechanism token. The result is read back from a byte array and from a
 * stream. One test pins the exact bytes of a short token, one forces a multi-byte length, and one
 * feeds malformed encodings that must fail with DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenHeaderTest
{
    private static final Oid KRB5 = oid("1.2.840.113554.1.2.2");

    /**
     * Turns the checked GSSException of the Oid constructor into an AssertionError, so the static
     * field initializer can call it.
     */
    private static Oid oid(String dotted)
    {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void framesAndReadsBackAToken() throws Exception
    {
        byte[] token = { 1, 0, 0x2a };
        byte[] encoded = new TokenHeader(KRB5, token).asn1Encode();
        // The outer length 14 covers the OID element (tag 6, length 9 and nine content bytes, 11
        // bytes in all) plus the three token bytes. The token follows the OID directly, with no
        // tag of its own.
        assertArrayEquals(new byte[] { 0x60, 14, 6, 9, 0x2a, (byte) 0x86, 0x48,
                (byte) 0x86, (byte) 0xf7, 0x12, 1, 2, 2, 1, 0, 0x2a }, encoded);

        TokenHeader read = new TokenHeader(encoded, true);
        assertEquals(KRB5, read.getMechanism());
        assertEquals(3, read.getMechTokenLen());
        assertArrayEquals(token, read.getMechToken());
    }

    @Test
    public void longTokensUseTheLongLengthForm() throws Exception
    {
        byte[] token = new byte[300];
        Arrays.fill(token, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TokenHeader header = new TokenHeader(KRB5, token);
        header.asn1Encode(out);
        byte[] encoded = out.toByteArray();
        // getEncodedLength and computeTokenLength must both agree with the number of bytes
        // asn1Encode actually wrote.
        assertEquals(encoded.length, header.getEncodedLength());
        assertEquals(TokenHeader.computeTokenLength(KRB5, 300), encoded.length);
        // 300 content bytes need the long length form: 0x82 says two length bytes follow, because
        // the length no longer fits in the second byte itself.
        assertEquals((byte) 0x82, encoded[1]);

        TokenHeader read = new TokenHeader(new ByteArrayInputStream(encoded), true);
        assertArrayEquals(token, read.getMechToken());
    }

    private static void defective(byte[] encoded)
    {
        try {
            new TokenHeader(encoded, true);
            fail("defective token read");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    public void defectiveTokens() throws Exception
    {
        byte[] encoded = new TokenHeader(KRB5, new byte[] { 1, 2, 3 }).asn1Encode();
        byte[] wrongTag = encoded.clone();
        // 0x30 is the SEQUENCE tag, not the application tag 0x60 that the reader expects.
        wrongTag[0] = 0x30;
        defective(wrongTag);
        // Dropping the last byte leaves fewer bytes than the outer length declares.
        defective(Arrays.copyOf(encoded, encoded.length - 1));
        // The outer length 1 cannot hold the three-byte OID element 6, 1, 0x2a that follows it.
        defective(new byte[] { 0x60, 1, 6, 1, 0x2a });
    }
}
