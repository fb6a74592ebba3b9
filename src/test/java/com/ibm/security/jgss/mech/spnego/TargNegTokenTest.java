/*
 * Encodes TargNegToken values to DER and parses them back through DerInputStream. It checks each
 * optional field, rejection of an unknown context tag, and how the com.ibm.security.jgss.msinterop
 * system property changes the MIC field on encoding and decoding. That property is process-wide,
 * so any test that sets it relies on interopOff to clear it afterwards.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.After;
import org.junit.Test;

public class TargNegTokenTest
{
    private static final String INTEROP = "com.ibm.security.jgss.msinterop";
    private static final byte[] RESPONSE = { 0x60, 1, 2 };
    private static final byte[] MIC = { 9, 8 };

    @After
    public void interopOff()
    {
        System.clearProperty(INTEROP);
    }

    /**
     * Encodes and then re-parses, so a field that survives must have been written and read under
     * the same context tag.
     */
    private static TargNegToken roundTrip(TargNegToken token) throws Exception
    {
        return new TargNegToken(new DerInputStream(token.encode()));
    }

    @Test
    public void carriesEveryField() throws Exception
    {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        TargNegToken read = roundTrip(new TargNegToken(
                TargNegToken.ACCEPT_INCOMPLETE, krb5, RESPONSE, MIC));
        assertEquals(Integer.valueOf(TargNegToken.ACCEPT_INCOMPLETE),
                read.getNegState());
        assertEquals(krb5, read.getSupportedMech());
        assertArrayEquals(RESPONSE, read.getResponseToken());
        assertArrayEquals(MIC, read.getMechListMIC());

        // Only negState is given here; the null mechanism, response and MIC are left out of the
        // encoding and come back as null.
        TargNegToken reject = roundTrip(new TargNegToken(TargNegToken.REJECT,
                null, null, null));
        assertEquals(Integer.valueOf(TargNegToken.REJECT), reject.getNegState());
        assertNull(reject.getSupportedMech());
        assertNull(reject.getResponseToken());
    }

    @Test
    public void unknownContextTagIsRejected() throws Exception
    {
        // SEQUENCE { [4] { INTEGER 0 } }
        byte[] encoded = { 0x30, 5, (byte) 0xa4, 3, 2, 1, 0 };
        try {
            new TargNegToken(new DerInputStream(encoded));
            fail("[4] is no field of NegTokenTarg");
        } catch (IOException expected) {
        }
    }

    @Test
    public void msInteropSendsTheResponseAsMicAndIgnoresOne() throws Exception
    {
        // The property is on only around encode and is cleared before decoding, so a plain reader
        // shows what interop mode wrote into the MIC field.
        System.setProperty(INTEROP, "true");
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null,
                RESPONSE, null).encode();
        System.clearProperty(INTEROP);
        // In interop mode encode wrote the response token as the MIC, so a normal reader finds
        // RESPONSE there.
        assertArrayEquals(RESPONSE, new TargNegToken(new DerInputStream(encoded))
                .getMechListMIC());

        // Here encode and decode both run with interop on: the supplied MIC is not returned, while
        // the response token still is.
        System.setProperty(INTEROP, "true");
        TargNegToken read = roundTrip(new TargNegToken(
                TargNegToken.ACCEPT_COMPLETED, null, RESPONSE, MIC));
        assertNull(read.getMechListMIC());
        assertArrayEquals(RESPONSE, read.getResponseToken());
    }
}
